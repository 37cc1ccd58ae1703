/*
 * Shows a preference row with a progress bar and a load button that fetches voice files for the
 * app. onCreateView inflates the row, finds the voice directory on primary storage (and on an
 * extra SD card if one is found), and sets the bar to full or empty by counting .wav files.
 * Touching the button opens a confirmation dialog. On yes, a background thread downloads a
 * simulation CSV and a locale-matched zip archive with downloadZipFile, clears old .wav files,
 * unpacks with extractZipFile, adds a .nomedia marker and disables simulation. The worker and the
 * UI share the static progressStatus and statusHandler, and isDownloadActive blocks new downloads
 * while one runs.
 */
package com.meltetor.hott.viewer2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import gde.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import me.drakeet.support.toast.ToastCompat;

public class DownloadProgressBarPreference extends Preference implements View.OnTouchListener {
    /**
     * Tag used for every log line in this class.
     */
    private final static String	CLASS						= "ProgressBarPreference";																										//$NON-NLS-1$

    /**
     * Default base for both downloads; the worker thread prefers the shared preference
     * "download_base_url" and falls back to this value only when that key is absent.
     */
    private final static String				DOWNLOAD_BASE_URL													= "https://downloads.example/media/";

    /**
     * Percentage last computed by downloadZipFile. It is static, so every instance shares it, and
     * the posted bar updates read it when they run rather than when they were posted.
     */
    private static int     			progressStatus;
    /**
     * Carries progress-bar updates and the failure toast from the download thread to the thread
     * this Handler is bound to, so views are not touched from the worker.
     */
    private static final Handler 					statusHandler 										= new Handler();

    /**
     * Set by the download thread and cleared in its finally block; while it is true, onTouch
     * ignores touches and returns false.
     */
    private boolean 					isDownloadActive									= false;
    /**
     * Stays "/" until onCreateView sees mounted storage and replaces it with the voice directory
     * path; the worker thread writes into whatever value it holds when it runs.
     */
    private String											voiceFilePath											= "/";
    /**
     * Replaced only when an extra SD card path longer than 5 characters exists; otherwise it stays
     * "/" and its debug log line is skipped.
     */
    private String											extVoiceFilePath									= "/";
    /**
     * Set in onCreateView and passed to downloadZipFile, which updates it through statusHandler.
     */
    private ProgressBar								progressBar;

    /**
     * Languages with a voice archive. The worker matches the first two letters of the default
     * locale's language against these names, and any language not listed keeps the initial
     * archive.
     */
    enum SupportedLocales {
        en, de, it, es, fr, ru, nl, cz
    }

    public DownloadProgressBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DownloadProgressBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Runs each time the list needs the row, so the file count and the toasts repeat on every
     * rebuild. An exception is logged, and whatever layout was inflated so far (null if inflation
     * failed) is returned.
     */
    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);
        RelativeLayout layout = null;
        try {
            layout = (RelativeLayout) ((LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.progress_bar_preference, parent, false);
            ((TextView) layout.findViewById(R.id.progressBarPrefTitle)).setText(this.getTitle());
            ((TextView) layout.findViewById(R.id.progressBarPrefSummary)).setText(this.getSummary());
            this.progressBar = (ProgressBar) layout.findViewById(R.id.progressBarPrefBar);
            ((ImageView) layout.findViewById(R.id.progressBarPrefButtonLoad)).setOnTouchListener(this);

            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                File path = Environment.getExternalStoragePublicDirectory("");
                File voiceFier= new File(path, "MeltetorVoiceFiles/");
                // Counts the .wav files that FileUtils.getFileListing returns: 250 or more sets
                // the bar to 100, and fewer sets it to 0.
                if (voiceFier.exists() && FileUtils.getFileListing(voiceFier, 1, ".wav").size() >= 250)
                    this.progressBar.setProgress(100);
                else
                    this.progressBar.setProgress(0);

                // The download always targets this primary-storage directory, even when the extra
                // card's directory is the complete one.
                this.voiceFilePath = voiceFier.getAbsolutePath();

                String tmpExtVoiceSdCard = FileUtils.findExtraSdCardStoragePath();
                File tmpExtVoiceFilePath = new File(tmpExtVoiceSdCard);
                // A result of 5 characters or fewer is treated as no extra card.
                if (tmpExtVoiceSdCard.length() > 5 && tmpExtVoiceFilePath.exists()) {
                    // Here more than 250 files are needed. A complete card can only raise the bar
                    // to 100 and never lowers it.
                    if (new File(tmpExtVoiceSdCard, "MeltetorVoiceFiles/").exists() && FileUtils.getFileListing(new File(tmpExtVoiceSdCard, "MeltetorVoiceFiles/"), 1, ".wav").size() > 250)
                        this.progressBar.setProgress(100);

                    this.extVoiceFilePath = new File(tmpExtVoiceFilePath, "MeltetorVoiceFiles/").getAbsolutePath();
                }
                if (HottDataViewer.DEBUG) {
                    Log.d(CLASS, "voiceFilePath = " + this.voiceFilePath);
                    if (this.extVoiceFilePath.length() > 1) Log.d(CLASS, "extVoiceFilePath = " + this.extVoiceFilePath);
                }

                // Toasts only when neither location reached full. A missing directory means the
                // files are absent, and an existing one means they are incomplete. The cast
                // requires the context to be an Activity.
                if (this.progressBar.getProgress() == 0)
                    if (!voiceFier.exists()) {
                        if (this.getContext() != null && !((Activity) this.getContext()).isFinishing())
                            ToastCompat.makeText(this.getContext(), R.string.voice_files_not_available , Toast.LENGTH_SHORT).show();
                    }
                    else {
                        if (this.getContext() != null && !((Activity) this.getContext()).isFinishing())
                            ToastCompat.makeText(this.getContext(), R.string.voice_files_not_complete , Toast.LENGTH_SHORT).show();
                    }
            }

        } catch (Exception e) {
            Log.e(CLASS, e.getMessage(), e);
        }
        return layout;
    }

    /**
     * Starts nothing itself. On ACTION_DOWN with no download running, it shows a non-cancelable
     * yes/no dialog and consumes the event. Other actions, or any touch during a download, return
     * false.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (HottDataViewer.DEBUG) Log.d(CLASS, v.toString() + " - " + event.toString());

        if (!this.isDownloadActive &&  event.getAction() == MotionEvent.ACTION_DOWN) {
            // 1. Instantiate an AlertDialog.Builder with its constructor
            AlertDialog.Builder builder = new AlertDialog.Builder(DownloadProgressBarPreference.this.getContext());
            // 2. Chain together various setter methods to set the dialog characteristics
            builder.setTitle(R.string.map_alert_internet_connect).setMessage(R.string.prefs_download_go_ahead)
                    .setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false);
            // Add the buttons
            builder.setPositiveButton(R.string.map_alert_dialog_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    new Thread(new Runnable() {
                        public void run() {
                            // Read on the worker thread at run time, so a changed preference
                            // applies from the next download on.
                            String url = PreferenceManager.getDefaultSharedPreferences(DownloadProgressBarPreference.this.getContext()).getString("download_base_url", DOWNLOAD_BASE_URL);
                            // Initial archive, kept when the locale matches no SupportedLocales
                            // name.
                            String archive = "b1/d4/b7/Voice_EN_231017.zip";
                            // The archive is staged in the JVM temp directory and removed in the
                            // finally block whether the run succeeds or fails.
                            String zipFile = System.getProperty("java.io.tmpdir") + "/VoiceFiles.zip";
                            try {
                                File file = new File(DownloadProgressBarPreference.this.voiceFilePath);
                                if (!file.exists()) file.mkdir();

                                DownloadProgressBarPreference.this.isDownloadActive = true;
                                // Reset so the first posted progress starts from zero.
                                DownloadProgressBarPreference.progressStatus = 0;

                                // The CSV goes into the parent of the voice directory. For
                                // /storage/emulated/0/MeltetorVoiceFiles, the cut after the last
                                // '/' keeps /storage/emulated/0/, giving
                                // /storage/emulated/0/HottSimulation.csv. Its failure is ignored,
                                // so the voice download still runs.
                                try { // download and store the simulation file
                                    DownloadProgressBarPreference.downloadZipFile(DownloadProgressBarPreference.this.progressBar, new URL(url + "unknown/e7/6e/ed/HottSimulation.csv"),
                                            DownloadProgressBarPreference.this.voiceFilePath.substring(0, DownloadProgressBarPreference.this.voiceFilePath.lastIndexOf("/") + 1) + "HottSimulation.csv");
                                } catch (Exception e) {
                                    //ignore
                                }
                                String language = Locale.getDefault().getLanguage();
                                try {
                                    // For a language such as de, the first two letters select the
                                    // de archive. valueOf throws for an unlisted code, and
                                    // substring throws for a code shorter than two letters; both
                                    // are caught below.
                                    switch (SupportedLocales.valueOf(language.substring(0, 2).toLowerCase(Locale.getDefault()))) {
                                        case de:
                                            archive = "bd/26/b9/Voice_DE30102017.zip";
                                            break;
                                        case en:
                                            archive = "b1/d4/b7/Voice_EN_231017.zip";
                                            break;
                                        case es:
                                            archive = "ce/0d/d4/Voice_ES_231017.zip";
                                            break;
                                        case fr:
                                            archive = "47/91/ce/Voice_FR_231017.zip";
                                            break;
                                        case it:
                                            archive = "48/fd/1d/Voice_IT_20171030.zip";
                                            break;
                                        case nl:
                                            archive = "d5/cf/e0/Voice_NL_231017.zip";
                                            break;
                                        case ru:
                                            archive = "56/9c/86/Voice_RU_231017.zip";
                                            break;
                                        case cz:
                                            archive = "b9/1a/28/Voice_CZ_231017.zip";
                                            break;
                                    }
                                } catch (Exception e) {
                                    //ignore, keep the english voice files
                                }

                                // A failure here skips deletion and extraction, so existing voice
                                // files stay untouched.
                                DownloadProgressBarPreference.downloadZipFile(DownloadProgressBarPreference.this.progressBar, new URL(url + "archive/" + archive), zipFile);
                                // Old .wav files are removed only after the new archive arrived,
                                // so no .wav files from another language remain beside the new
                                // set.
                                try {
                                    for (File voiceFile : FileUtils.getFileListing(new File(DownloadProgressBarPreference.this.voiceFilePath), 1, ".wav"))
                                        voiceFile.delete();
                                } catch (Exception e) {
                                    //ignore
                                }
                                // Order matters: extractZipFile first tries to delete the
                                // directory, which java.io.File does only when it is empty.
                                DownloadProgressBarPreference.extractZipFile(DownloadProgressBarPreference.this.voiceFilePath, zipFile);
                                DownloadProgressBarPreference.checkAndCreateDotNoMedia(DownloadProgressBarPreference.this.voiceFilePath);
                                // Reached only when extraction threw nothing.
                                DownloadProgressBarPreference.disableSimulation();
                            }
                            catch (Throwable e) {
                                // Any Throwable, including Errors, ends the thread with a log line,
                                // the bar reset and a message to the user.
                                Log.e(CLASS, e.getMessage(), e);
                                // The reset and toast are posted through the handler because the
                                // views belong to the UI thread.
                                statusHandler.post(new Runnable() {
                                    public void run() {
                                        DownloadProgressBarPreference.this.progressBar.setProgress(0);
                                        if (!((Activity) DownloadProgressBarPreference.this.getContext()).isFinishing())
                                            ToastCompat.makeText(DownloadProgressBarPreference.this.getContext(), R.string.voice_files_download_failed, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                            finally {
                                // Runs on success and failure alike, re-enabling touches and
                                // removing the staged zip.
                                DownloadProgressBarPreference.this.isDownloadActive = false;
                                File zFile = new File(zipFile);
                                if (zFile.exists()) zFile.delete();
                            }
                        }
                    }).start();
                }
            });
            builder.setNegativeButton(R.string.map_alert_dialog_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User cancelled the dialog
                }
            });

            // 3. Get the AlertDialog from create()
            AlertDialog dialog = builder.create();
            // 4. Show the dialog
            dialog.show();

            return true;
        }
        return false;
    }

    /**
     * download the file from the given url into the given output file
     * @param progressBar progress bar to update while downloading
     * @param url
     * @param outputFilePath full qualified file name
     * @throws IOException
     */
    private static void downloadZipFile(final ProgressBar progressBar, URL url, String outputFilePath) throws IOException {
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        // Open a connection to that URL.
        try {
            if (HottDataViewer.DEBUG) Log.d(CLASS, "downloading: " + url.getFile());

            // getContentLength gives -1 when the server sends no length.
            URLConnection ucon = url.openConnection();
            ucon.setDoOutput(true);
            ucon.setDoInput(true);
            ucon.setRequestProperty("content-type", "binary/data");

            int fileSize = ucon.getContentLength();
            inputStream = ucon.getInputStream();
            outputStream = new FileOutputStream(outputFilePath);

            // A buffer of one twentieth of the length means a full read advances about 5 percent.
            // For example, 2,000,000 bytes gives a 100,000-byte buffer. An unknown length (-1) or a
            // file under 20 kilobytes reads 1024 bytes at a time.
            byte buffer[] = new byte[Math.max(fileSize/20, 1024)];
            int bytesReceived = 0;
            int lastStatus = -1;
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);

                bytesReceived += bytesRead;

                // Worked example: 2,000,000 bytes in full 100,000-byte reads gives 5, 10, … 100,
                // each posted once. lastStatus stops repeats when several reads land on the same
                // multiple of 5, and values between multiples are never posted.
                progressStatus = (int) (bytesReceived*100L/fileSize);
                // update the progress bar in steps of 5 percent
                if (lastStatus < progressStatus && progressStatus%5 == 0) {
                    lastStatus = progressStatus;
                    statusHandler.post(new Runnable() {
                        public void run() {
                            progressBar.setProgress(progressStatus);
                        }
                    });
                }
            }
        }
        catch (IOException e) {
            // Close the output file if we created it
            if (outputStream != null) {
                // Closed and nulled here so the finally block does not close them a second time;
                // the exception is then rethrown to the caller.
                outputStream.close();
                outputStream = null;
            }
            // Close the input stream if it was opened
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            e.printStackTrace();
            throw e;
        }
        finally {
            // Close the output file
            if (outputStream != null) outputStream.close();
            // Close the input stream
            if (inputStream != null) inputStream.close();
        }
    }

    /**
     * Unpacks the archive in two passes. ZipFile first lists every entry into zipEntries, which
     * serves only the debug logs and naming the entry when advancing fails. ZipInputStream then
     * streams each file entry into the output directory. Exceptions are printed and rethrown, and
     * the stream is closed in finally.
     */
    private static void extractZipFile(String outputDirPath, String inputFilePath) throws Exception {
        byte[] buffer = new byte[1024];

        ZipInputStream zipInputStream = null;
        int i=0;
        Vector<ZipEntry> zipEntries = new Vector<ZipEntry>();
            try {
            	ZipFile zipFile = new ZipFile(new File(inputFilePath));
                Enumeration<? extends ZipEntry> zipEntryEnum = zipFile.entries(); 

                while(zipEntryEnum.hasMoreElements())
                {
                	zipEntries.add(zipEntryEnum.nextElement());
                    if (HottDataViewer.DEBUG) Log.d(CLASS, String.format("Name of current Zip Entry %d : %s\n", i, zipEntries.lastElement().getName()));
                    i++;
                }
                zipFile.close();

                zipInputStream = new ZipInputStream(new FileInputStream(inputFilePath));	
                ZipEntry zipEntry = zipInputStream.getNextEntry();
                
                if (HottDataViewer.DEBUG) Log.d(CLASS, "Name of current Zip Entry : "+ zipEntry + "\n");

                File outputDir = new File(outputDirPath);
                // File.delete succeeds only on an empty directory. A failed delete or mkdir is
                // only logged, and extraction goes on.
                if (outputDir.exists() && !outputDir.delete()) Log.d(CLASS, outputDir.getAbsolutePath() + " can't be deleted!");
                if (!outputDir.exists() && !outputDir.mkdir()) Log.d(CLASS, outputDir.getAbsolutePath() + " can't be created!");

                i = 0;
                while (zipEntry != null) {
                    String entryName = zipEntry.getName();
                    if (HottDataViewer.DEBUG) Log.d(CLASS, "Name of  Zip Entry : " + entryName);
                    // Directory entries produce nothing, since every file is written flat.
                    if (zipEntry.isDirectory()) {
                    	zipEntry = zipInputStream.getNextEntry();
                        continue;
                    }

                    // all files are extracted flat into the output directory
                    File outFile = new File(outputDirPath + "/" + (entryName.contains("/") ? entryName.substring(entryName.lastIndexOf("/") + 1) : entryName));
                    // For an entry voice/a.wav the file is outputDir/a.wav. Two entries with the
                    // same last name overwrite each other, and the later one wins.
                    if (HottDataViewer.DEBUG) Log.d(CLASS, "Name of  file : " + outFile.getAbsolutePath());
                    if (!outFile.exists() && !outFile.createNewFile()) System.err.println(outFile.getAbsolutePath() + " can't be created!");
                    try (FileOutputStream fileOutputStream = new FileOutputStream(outFile)) {
                        int len;
                        // read returns -1 at the end of the current entry, not of the whole
                        // archive, so this loop copies exactly one file.
                        while ((len = zipInputStream.read(buffer, 0, 1024)) > -1)
                            fileOutputStream.write(buffer, 0, len);
                    }

                    if (HottDataViewer.DEBUG) Log.d(CLASS, "Successfully Extracted File Name : " +entryName);

                    zipInputStream.closeEntry();
                    i++;
                	try {
                        zipEntry = zipInputStream.getNextEntry();
                	}
                	catch (Exception e) {
                        // The name is looked up in the first-pass list at index i, the count of
                        // files extracted so far.
                        Log.w(CLASS, "failed entry file Name : " + zipEntries.get(i).getName());
                        Log.w(CLASS, e.getMessage(), e);
                        throw e;
                	}
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
            finally {
                if (zipInputStream != null) {
                	zipInputStream.close();
                }
            }
    }
    
    /**
     * Creates a .nomedia marker, which keeps Android's media scanner from indexing the folder.
     * Paths of 5 characters or fewer are skipped; for /sdcard/voices the file is
     * /sdcard/voices/.nomedia. It is created only when missing and when the folder is writable,
     * and errors are logged.
     */
    public static void checkAndCreateDotNoMedia(String outputFilePath) {
    	if (outputFilePath != null && outputFilePath.length() > 5) {
        	File noMediaFile = new File(outputFilePath + (outputFilePath.endsWith("/")?".nomedia":"/.nomedia"));
            if (!noMediaFile.exists() && new File(noMediaFile.getParent()).canWrite()) {
				try {
					noMediaFile.createNewFile();
				}
				catch (Exception e) {
					Log.e(CLASS, e.getMessage(), e);
				}
			}
        }
    }

	/**
	 * Delegates to Preferences with the shared HottDataViewer.context, so it needs no instance;
	 * the download thread calls it after a successful extraction.
	 */
	public static void disableSimulation() {
		Preferences.disableSimulation(HottDataViewer.context);
	}
}
