/*
 * A bottom sheet offering ways to add media to a record: pick from the gallery, take a photo or
 * video, attach an audio file, or hold a button to record audio. Each button calls the matching
 * PhotoSheetListener method, so setListener must be called before any button is used. The record
 * button checks the microphone permission on touch down, starts recording through longPressTask
 * after the long-press timeout, and reports a stop on release.
 */
package com.ralrodex.birdlasser.record;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrodex.birdlasser.R;

public class RecordPhotoSheet extends BottomSheetDialogFragment {

    /**
     * Bound to the thread that builds the fragment; it delays longPressTask and lets
     * removeCallbacks cancel a start that has not run yet.
     */
    final Handler handler = new Handler();
    private PhotoSheetListener listener;
    private View rootView;
    /**
     * Runs only if the finger is still down after the long-press timeout. It changes the label,
     * sets recording, then tells the listener to start.
     */
    Runnable longPressTask = new Runnable() {
        @Override
        public void run() {
            TextView recordingText = rootView.findViewById(R.id.recording_text);
            recordingText.setText("Recording");
            recording = true;
            listener.onAudioRecordStart();
        }
    };
    private boolean recording;

    /**
     * Returns true only when RECORD_AUDIO is already granted. Otherwise it requests the permission
     * and returns false. When the system says a rationale should be shown, the request waits
     * behind an indefinite Snackbar's OK button; if not, it is made at once. The result arrives
     * later through the activity with requestCode.
     */
    private boolean requestAudioPermission(View view, Activity activity, int requestCode, int messageResId) {
        final int permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
                Snackbar.make(view, messageResId, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.common_ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, requestCode);
                            }
                        })
                        .show();
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, requestCode);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Created with no arguments; the listener is given separately through setListener.
     */
    public static RecordPhotoSheet newInstance() {
        return new RecordPhotoSheet();
    }

    public void setListener(PhotoSheetListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.layout_photo_bottom_sheet, container, false);
        final FloatingActionButton attachAudio = this.rootView.findViewById(R.id.attach_audio);
        final FloatingActionButton cameraButton = this.rootView.findViewById(R.id.camera_button);
        final FloatingActionButton cameraVideoButton = this.rootView.findViewById(R.id.camera_video_button);
        final FloatingActionButton galleryButton = this.rootView.findViewById(R.id.gallery_button);
        final FloatingActionButton recordAudio = this.rootView.findViewById(R.id.record_audio);

        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onGalleryPick();
            }
        });

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCameraCapture();
            }
        });

        cameraVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onVideoCapture();
            }
        });

        attachAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAttachAudio();
            }
        });

        // Every touch is consumed, even without permission, so the button never handles its own
        // clicks. Down schedules the start. Up or cancel removes a start still pending, and stops
        // only if recording had begun.
        recordAudio.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The permission check runs when a touch goes down, so a touch made without the
                // permission only triggers the request and records nothing.
                if (event.getAction() != MotionEvent.ACTION_DOWN
                        || requestAudioPermission(RecordPhotoSheet.this.rootView, requireActivity(),
                        514, R.string.error_permission_audio)) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // A tap released before the timeout removes this pending task before it
                        // runs, so no recording starts.
                        handler.postDelayed(longPressTask, ViewConfiguration.getLongPressTimeout());
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP
                            || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        handler.removeCallbacks(longPressTask);
                        if (recording) {
                            // A stop is reported only when recording is set, which happens in
                            // longPressTask.
                            listener.onAudioRecordStop();
                        }
                    }
                }
                return true;
            }
        });

        return this.rootView;
    }

    /**
     * Implemented by the caller of setListener. Each method matches one button, or the start or
     * release of a press on the record button.
     */
    interface PhotoSheetListener {
        void onAttachAudio();

        void onCameraCapture();

        void onAudioRecordStart();

        void onAudioRecordStop();

        void onGalleryPick();

        void onVideoCapture();
    }
}
