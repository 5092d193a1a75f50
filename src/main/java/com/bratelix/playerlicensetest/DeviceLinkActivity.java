/*
 * Shows a landscape screen for an unlicensed device, built entirely in code, with a QR code, a
 * link and the device code needed to bind the device to a license. onCreate builds the license
 * client and manager, resolves the device id, starts a background download of the QR image and
 * prepares a polling runnable. The polling runs only between onResume and onPause: every 10
 * seconds it starts a background license check. When that check and the stored state both allow
 * playback, the screen shows success, waits 2 seconds, launches the player activity in a fresh
 * task and finishes.
 */
package com.bratelix.playerlicensetest;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

import okhttp3.OkHttpClient;

public class DeviceLinkActivity extends Activity {

    private ImageView qrImageView;
    private TextView statusTextView;
    /**
     * Main-thread handler and self-rescheduling check runnable, shared by onCreate, onResume and
     * onPause; both stay null until onCreate assigns them.
     */
    private Handler handler;
    private Runnable checkRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lock to landscape
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER);
        mainLayout.setBackgroundColor(Color.parseColor("#1a202c"));
        mainLayout.setPadding(16, 16, 16, 16);

        // Header
        TextView titleTextView = new TextView(this);
        titleTextView.setText("Dispositivo Não Licenciado");
        titleTextView.setTextSize(20);
        titleTextView.setTextColor(Color.WHITE);
        titleTextView.setGravity(Gravity.CENTER);
        titleTextView.setPadding(0, 0, 0, 8);
        mainLayout.addView(titleTextView);

        TextView descTextView = new TextView(this);
        descTextView.setText("Para adquirir ou ativar sua licença:\n" +
                           "1. Escaneie o QR Code ou acesse o link abaixo.\n" +
                           "2. Faça login no painel.\n" +
                           "3. Adicione o dispositivo com o código exibido.");
        descTextView.setTextSize(14);
        descTextView.setTextColor(Color.parseColor("#a0aec0"));
        descTextView.setGravity(Gravity.CENTER);
        descTextView.setPadding(0, 0, 0, 16);
        mainLayout.addView(descTextView);

        // QR Code
        qrImageView = new ImageView(this);
        // The 200 by 200 size is in pixels and matches the 200x200 size asked of the QR service
        // below.
        LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(200, 200);
        qrImageView.setLayoutParams(qrParams);
        qrImageView.setBackgroundColor(Color.WHITE);
        qrImageView.setPadding(8, 8, 8, 8);
        mainLayout.addView(qrImageView);

        // Initialize API client and manager
        OkHttpClient client = new OkHttpClient();
        // This one resolved address feeds three places: the API client, the visible link text and
        // the data encoded in the QR code.
        String licensing = PlayerLicenseManager.serverAddress(this, "https://licensing.example");
        PlayerLicenseApiClient apiClient = new PlayerLicenseApiClient(licensing, client);
        PlayerLicenseManager licenseManager = new PlayerLicenseManager(this, apiClient);

        String deviceId = licenseManager.resolveDeviceId();

        // Instructions
        TextView linkTextView = new TextView(this);
        linkTextView.setText("Acesse: " + licensing.replaceFirst("^https?://", "") + "/vincular\nCódigo: " + deviceId);
        linkTextView.setTextSize(14);
        linkTextView.setTextColor(Color.parseColor("#cbd5e0"));
        linkTextView.setGravity(Gravity.CENTER);
        linkTextView.setPadding(0, 16, 0, 8);
        mainLayout.addView(linkTextView);

        statusTextView = new TextView(this);
        statusTextView.setText("Aguardando ativação...");
        statusTextView.setTextSize(14);
        statusTextView.setTextColor(Color.parseColor("#f6e05e"));
        statusTextView.setGravity(Gravity.CENTER);
        mainLayout.addView(statusTextView);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(mainLayout);
        setContentView(scrollView);

        // Fetch the QR code image from a QR generation service
        String qrCodeUrl = "https://api.qrserver.com/v1/create-qr-code/?size=200x200&data=" + licensing + "/vincular?device_id=" + deviceId;
        // The download runs off the main thread, and the bitmap is set on the main thread in
        // onPostExecute.
        new DownloadImageTask(qrImageView).execute(qrCodeUrl);

        // Polling to check if license is activated
        handler = new Handler(Looper.getMainLooper());
        checkRunnable = new Runnable() {
            @Override
            public void run() {
                // Check license status
                CheckLicenseTask task = new CheckLicenseTask();
                task.execute();

                // Reschedule
                handler.postDelayed(this, 10000); // Poll every 10 seconds
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (handler != null && checkRunnable != null) {
            // post makes the first check run at once on every resume, rather than 10 seconds
            // later.
            handler.post(checkRunnable);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (handler != null && checkRunnable != null) {
            // This drops only the pending run. A CheckLicenseTask already started still reaches
            // onPostExecute.
            handler.removeCallbacks(checkRunnable);
        }
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mIcon11;
        }

        protected void onPostExecute(Bitmap result) {
            // On a null result the view keeps its white background and padding with no image.
            if (result != null) {
                bmImage.setImageBitmap(result);
            }
        }
    }

    private class CheckLicenseTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            // Hands back only when the player, which judges from the stored state, will play
            return PlayerLicenseManager.checkLicenseSynchronous(DeviceLinkActivity.this) && PlayerLicenseManager.canPlayFromState(DeviceLinkActivity.this);
        }

        @Override
        protected void onPostExecute(Boolean canPlay) {
            // On false nothing changes: the status stays "Aguardando ativação..." and the next
            // poll tries again.
            if (canPlay) {
                statusTextView.setText("Ativado com sucesso!");
                statusTextView.setTextColor(Color.parseColor("#48bb78"));

                // Launch the Xibo player after a brief delay
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Launch the Xibo player
                        try {
                            Intent xiboIntent = new Intent();
                            xiboIntent.setClassName(DeviceLinkActivity.this, "uk.org.galrivio.player.Player");
                            // NEW_TASK with CLEAR_TASK starts the player in a cleared task, so
                            // this screen is not left behind it.
                            xiboIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(xiboIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Runs even when the launch throws. Finishing pauses the activity, and
                        // onPause stops the polling.
                        finish(); // Close this screen
                    }
                }, 2000);
            }
        }
    }
}
