/*
 * A test console that loads saved license and CMS settings into form fields and runs license
 * activation or checks, manual CMS sync, two-step CMS code pairing, opening the player and
 * clearing all local state. Form values are read on the UI thread, then the network work is queued
 * on a single worker thread, so operations run one at a time in click order. Results return
 * through runOnUiThread. setLoading disables every button when work starts, and each success or
 * error path re-enables them. Pairing is split across two buttons: generateCmsCode stores pending
 * codes in CmsSettingsPrefs, and completeCmsPairing later reads them back from there.
 */
package com.bratelix.playerlicensetest;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

public class MainActivity extends AppCompatActivity {

    /**
     * A single worker thread means at most one network operation runs at a time, and later clicks
     * queue behind it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private PlayerLicensePrefs licensePrefs;
    private CmsSettingsPrefs cmsPrefs;

    private EditText baseUrlInput;
    private EditText licenseKeyInput;
    private EditText cmsBaseUrlInput;
    private EditText cmsSecretKeyInput;
    private EditText displayNameInput;
    private CheckBox startOnBootCheck;
    private TextView summaryView;
    private TextView resultView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        licensePrefs = new PlayerLicensePrefs(this);
        cmsPrefs = new CmsSettingsPrefs(this);

        baseUrlInput = findViewById(R.id.baseUrlInput);
        licenseKeyInput = findViewById(R.id.licenseKeyInput);
        cmsBaseUrlInput = findViewById(R.id.cmsBaseUrlInput);
        cmsSecretKeyInput = findViewById(R.id.cmsSecretKeyInput);
        displayNameInput = findViewById(R.id.displayNameInput);
        startOnBootCheck = findViewById(R.id.startOnBootCheck);
        summaryView = findViewById(R.id.summaryView);
        resultView = findViewById(R.id.resultView);

        Button activateButton = findViewById(R.id.activateButton);
        Button checkButton = findViewById(R.id.checkButton);
        Button saveCmsButton = findViewById(R.id.saveCmsButton);
        Button syncCmsButton = findViewById(R.id.syncCmsButton);
        Button generateCodeButton = findViewById(R.id.generateCodeButton);
        Button completePairingButton = findViewById(R.id.completePairingButton);
        Button openPlayerButton = findViewById(R.id.openPlayerButton);
        Button clearStateButton = findViewById(R.id.clearStateButton);

        baseUrlInput.setText(licensePrefs.getApiBaseUrl());
        licenseKeyInput.setText(licensePrefs.getLicenseKey());
        cmsBaseUrlInput.setText(cmsPrefs.getCmsBaseUrl());
        cmsSecretKeyInput.setText(cmsPrefs.getCmsSecretKey());
        displayNameInput.setText(cmsPrefs.getDisplayName());
        startOnBootCheck.setChecked(cmsPrefs.isStartOnBootEnabled());
        // Writes the stored-state summary into resultView right after the fields are filled from
        // preferences.
        renderLocalState();

        activateButton.setOnClickListener(view -> activate());
        checkButton.setOnClickListener(view -> check());
        saveCmsButton.setOnClickListener(view -> saveCmsConfig(true));
        syncCmsButton.setOnClickListener(view -> syncCmsNow());
        generateCodeButton.setOnClickListener(view -> generateCmsCode());
        completePairingButton.setOnClickListener(view -> completeCmsPairing());
        openPlayerButton.setOnClickListener(view -> openPlayer());
        clearStateButton.setOnClickListener(view -> clearState());
    }

    private void activate() {
        // Field values are captured here on the UI thread, and the background lambda uses only
        // these copies.
        String baseUrl = baseUrlInput.getText().toString().trim();
        String licenseKey = licenseKeyInput.getText().toString().trim();

        if (TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(licenseKey)) {
            Toast.makeText(this, "Informe a URL da API e a chave da licença.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The URL is stored before the request, so it persists even when activation fails.
        licensePrefs.setApiBaseUrl(baseUrl);
        setLoading(true, "Ativando licença...");

        executor.execute(() -> {
            try {
                PlayerLicenseManager manager = buildLicenseManager(baseUrl);
                PlayerLicenseResponse response = manager.activate(licenseKey);
                // Rendering goes back through runOnUiThread because the views may only be touched
                // on the UI thread.
                runOnUiThread(() -> renderResponse("Ativação concluída", response));
            } catch (Exception exception) {
                runOnUiThread(() -> renderError(exception));
            }
        });
    }

    private void check() {
        String baseUrl = baseUrlInput.getText().toString().trim();
        if (TextUtils.isEmpty(baseUrl)) {
            Toast.makeText(this, "Informe a URL da API.", Toast.LENGTH_SHORT).show();
            return;
        }

        // As in activate, the URL is saved first. No license key is read here.
        licensePrefs.setApiBaseUrl(baseUrl);
        setLoading(true, "Verificando licença...");

        executor.execute(() -> {
            try {
                PlayerLicenseManager manager = buildLicenseManager(baseUrl);
                PlayerLicenseResponse response = manager.check();
                runOnUiThread(() -> renderResponse("Verificação concluída", response));
            } catch (Exception exception) {
                runOnUiThread(() -> renderError(exception));
            }
        });
    }

    /**
     * Values are trimmed, and an empty display name is stored as "Air3 Player" through
     * resolveCurrentDisplayName.
     */
    private void saveCmsConfig(boolean showToast) {
        cmsPrefs.saveSettings(
            cmsBaseUrlInput.getText().toString().trim(),
            cmsSecretKeyInput.getText().toString().trim(),
            resolveCurrentDisplayName(),
            startOnBootCheck.isChecked()
        );
        // This replaces whatever resultView showed with the stored-state summary.
        renderLocalState();
        if (showToast) {
            Toast.makeText(this, "Configuração do CMS salva.", Toast.LENGTH_SHORT).show();
        }
    }

    private void syncCmsNow() {
        String cmsBaseUrl = cmsBaseUrlInput.getText().toString().trim();
        String cmsSecretKey = cmsSecretKeyInput.getText().toString().trim();
        if (TextUtils.isEmpty(cmsBaseUrl) || TextUtils.isEmpty(cmsSecretKey)) {
            Toast.makeText(this, "Informe a URL e a chave do CMS para o modo manual.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Saving first makes the stored CMS settings match the fields before CmsSyncManager, built
        // from the activity alone, runs the sync.
        saveCmsConfig(false);
        setLoading(true, "Registrando display no CMS...");

        executor.execute(() -> {
            try {
                CmsSyncManager manager = new CmsSyncManager(this);
                CmsSyncResult result = manager.syncNow();
                runOnUiThread(() -> renderCmsSyncResult("Registro XMDS concluído", result));
            } catch (Exception exception) {
                runOnUiThread(() -> renderError(exception));
            }
        });
    }

    private void generateCmsCode() {
        saveCmsConfig(false);
        setLoading(true, "Gerando código para conexão com o CMS...");
        // Unlike activate, this URL is not validated. It is only used to build a manager for
        // resolveDeviceId.
        String baseUrl = baseUrlInput.getText().toString().trim();

        executor.execute(() -> {
            try {
                // Falls back to "1.0" if the package lookup throws.
                String versionName = resolveAppVersion();
                PlayerLicenseManager licenseManager = buildLicenseManager(baseUrl);
                String deviceId = licenseManager.resolveDeviceId();
                CmsPairingClient pairingClient = new CmsPairingClient(new OkHttpClient(), cmsPrefs.getPairingServiceUrl());
                CmsPairingCode pairingCode = pairingClient.generateCode(deviceId, versionName);

                // A null or empty server message is replaced by the default instruction, and the
                // chosen text is saved with the codes.
                String message = TextUtils.isEmpty(pairingCode.message)
                    ? "Digite o código no CMS em Displays > Add Display (Code)."
                    : pairingCode.message;
                // Persisting the codes lets completeCmsPairing find them later, even after the
                // activity is recreated.
                cmsPrefs.savePairingCode(
                    pairingCode.userCode,
                    pairingCode.deviceCode,
                    pairingCode.timeoutSeconds,
                    message
                );

                runOnUiThread(() -> {
                    setLoading(false, "Código gerado");
                    renderLocalState();
                    resultView.setText(
                        "codigo=" + pairingCode.userCode
                        + "\n"
                        + "device_code=" + pairingCode.deviceCode
                        + "\n"
                        + "timeout=" + pairingCode.timeoutSeconds
                        + "\n\n"
                        + "digite este código no CMS em Displays > Add Display (Code)\n"
                        + "e depois toque em \"Concluir pareamento\"."
                    );
                });
            } catch (Exception exception) {
                runOnUiThread(() -> renderError(exception));
            }
        });
    }

    private void completeCmsPairing() {
        // Settings are saved even when the check below finds no pending code.
        saveCmsConfig(false);

        // The pending codes come from preferences written by generateCmsCode, not from the text on
        // screen.
        String userCode = cmsPrefs.getPendingUserCode();
        String deviceCode = cmsPrefs.getPendingDeviceCode();
        // Display name and boot flag are read on the UI thread, because the background step saves
        // them alongside the paired CMS.
        String displayName = resolveCurrentDisplayName();
        boolean startOnBoot = startOnBootCheck.isChecked();
        if (TextUtils.isEmpty(userCode) || TextUtils.isEmpty(deviceCode)) {
            Toast.makeText(this, "Primeiro gere um código de conexão.", Toast.LENGTH_SHORT).show();
            return;
        }

        setLoading(true, "Validando código e buscando dados do CMS...");

        executor.execute(() -> {
            try {
                CmsPairingClient pairingClient = new CmsPairingClient(new OkHttpClient(), cmsPrefs.getPairingServiceUrl());
                CmsPairingDetails details = pairingClient.getDetails(userCode, deviceCode);

                // The CMS has not authorized the code yet. The pending codes are kept, so tapping
                // again retries with the same pair.
                if (!details.hasCmsConfiguration()) {
                    String message = TextUtils.isEmpty(details.message)
                        ? "Código ainda não autorizado no CMS."
                        : details.message;
                    cmsPrefs.savePairingMessage(message);
                    runOnUiThread(() -> {
                        setLoading(false, "Pareamento pendente");
                        renderLocalState();
                        resultView.setText(
                            "codigo=" + userCode
                            + "\n"
                            + "status=pending"
                            + "\n"
                            + "mensagem=" + message
                            + "\n\n"
                            + "No CMS, use Displays > Add Display (Code), informe o código e autorize o display."
                        );
                    });
                    return;
                }

                // The CMS address and key from pairing replace the manually entered ones, while
                // the user's display name and boot flag are kept.
                cmsPrefs.saveSettings(details.cmsAddress, details.cmsKey, displayName, startOnBoot);
                cmsPrefs.savePairingMessage(TextUtils.isEmpty(details.message)
                    ? "CMS vinculado por código."
                    : details.message);

                // The sync runs before the pending code is cleared. If it throws, renderError
                // shows the failure and the codes stay for a retry.
                CmsSyncResult result = new CmsSyncManager(this).syncNow();
                cmsPrefs.clearPairingCode();

                runOnUiThread(() -> {
                    setLoading(false, "CMS vinculado");
                    // The fields show the paired CMS, so the next save keeps it.
                    cmsBaseUrlInput.setText(details.cmsAddress);
                    cmsSecretKeyInput.setText(details.cmsKey);
                    renderLocalState();
                    resultView.setText(
                        "codigo=" + userCode
                        + "\n"
                        + "cms=" + details.cmsAddress
                        + "\n"
                        + "register_code=" + result.registerResult.code
                        + "\n"
                        + "register_message=" + result.registerResult.message
                        + "\n"
                        + "required_files=" + result.requiredFilesResult.fileCount
                        + "\n"
                        + "schedule_layouts=" + result.scheduleResult.layoutCount
                        + "\n"
                        + "downloaded_files=" + result.contentSyncResult.downloadedFiles
                        + "\n"
                        + "playlist_items=" + result.contentSyncResult.playlistItems
                    );
                });
            } catch (Exception exception) {
                runOnUiThread(() -> renderError(exception));
            }
        });
    }

    private void openPlayer() {
        // Saving first makes the stored settings reflect the current fields when PlayerActivity
        // starts.
        saveCmsConfig(false);
        Intent intent = new Intent(this, PlayerActivity.class);
        startActivity(intent);
    }

    private void clearState() {
        licensePrefs.clearAll();
        cmsPrefs.clearAll();
        baseUrlInput.setText("");
        licenseKeyInput.setText("");
        cmsBaseUrlInput.setText("");
        cmsSecretKeyInput.setText("");
        // Same default name that resolveCurrentDisplayName falls back to.
        displayNameInput.setText("Air3 Player");
        startOnBootCheck.setChecked(false);
        // The summary goes back to the idle string, and resultView is emptied instead of
        // re-rendering the now-cleared state.
        summaryView.setText(getString(R.string.status_idle));
        resultView.setText("");
        Toast.makeText(this, "Estado local removido.", Toast.LENGTH_SHORT).show();
    }

    private void renderResponse(String title, PlayerLicenseResponse response) {
        setLoading(false, title);
        // The field takes the key returned by the server, replacing what the user typed.
        licenseKeyInput.setText(response.licenseKey);
        renderLocalState();

        String details =
            "result=" + response.result
                + "\n"
                + "can_play=" + response.canPlay
                + "\n"
                + "status=" + response.status
                + "\n"
                + "license_name=" + response.licenseName
                + "\n"
                + "license_key=" + response.licenseKey
                + "\n"
                + "expires_at=" + response.expiresAt
                + "\n"
                + "activation_token=" + response.activationToken
                + "\n"
                + "device_id=" + response.deviceId
                + "\n"
                + "installation_id=" + response.installationId;

        // The response details replace the local-state summary that renderLocalState just wrote.
        resultView.setText(details);
    }

    private void renderCmsSyncResult(String title, CmsSyncResult result) {
        setLoading(false, title);
        renderLocalState();
        resultView.setText(
            "register_code=" + result.registerResult.code
                + "\n"
                + "register_message=" + result.registerResult.message
                + "\n"
                + "required_files=" + result.requiredFilesResult.fileCount
                + "\n"
                + "required_layouts=" + result.requiredFilesResult.layoutCount
                + "\n"
                + "schedule_layouts=" + result.scheduleResult.layoutCount
                + "\n"
                + "default_layout=" + result.scheduleResult.defaultLayoutId
                + "\n"
                + "downloaded_files=" + result.contentSyncResult.downloadedFiles
                + "\n"
                + "reused_files=" + result.contentSyncResult.reusedFiles
                + "\n"
                + "playlist_items=" + result.contentSyncResult.playlistItems
        );
    }

    private void renderError(Exception exception) {
        setLoading(false, "Falha na operação");
        // Shows the exception type and message, for example "IOException: timeout".
        resultView.setText(exception.getClass().getSimpleName() + ": " + exception.getMessage());
    }

    private void setLoading(boolean loading, String summary) {
        summaryView.setText(summary);
        // Buttons are looked up by id on each call. All eight listed in onCreate toggle together.
        findViewById(R.id.activateButton).setEnabled(!loading);
        findViewById(R.id.checkButton).setEnabled(!loading);
        findViewById(R.id.saveCmsButton).setEnabled(!loading);
        findViewById(R.id.syncCmsButton).setEnabled(!loading);
        findViewById(R.id.generateCodeButton).setEnabled(!loading);
        findViewById(R.id.completePairingButton).setEnabled(!loading);
        findViewById(R.id.openPlayerButton).setEnabled(!loading);
        findViewById(R.id.clearStateButton).setEnabled(!loading);
    }

    private void renderLocalState() {
        // A manager is built from the current URL field only to resolve the device id. No request
        // is sent here.
        PlayerLicenseManager manager = buildLicenseManager(baseUrlInput.getText().toString().trim());
        String pendingCode = cmsPrefs.getPendingUserCode();
        String localState =
            "licenca_status=" + licensePrefs.getLastStatus()
                + "\n"
                + "expira_em=" + licensePrefs.getLastExpiresAt()
                + "\n"
                + "device_id=" + manager.resolveDeviceId()
                + "\n"
                + "installation_id=" + licensePrefs.getInstallationId()
                + "\n"
                + "activation_token=" + maskToken(licensePrefs.getActivationToken())
                + "\n"
                + "cms=" + cmsPrefs.getCmsBaseUrl()
                + "\n"
                + "display=" + cmsPrefs.getDisplayName()
                + "\n"
                + "pareamento_codigo=" + pendingCode
                + "\n"
                + "pareamento_msg=" + cmsPrefs.getLastPairingMessage()
                + "\n"
                + "start_on_boot=" + cmsPrefs.isStartOnBootEnabled()
                + "\n"
                + "ultimo_probe=" + cmsPrefs.getLastProbeSummary()
                + "\n"
                + "sync_code=" + cmsPrefs.getLastSyncCode()
                + "\n"
                + "rf_files=" + cmsPrefs.getLastSyncFileCount()
                + "\n"
                + "schedule_layouts=" + cmsPrefs.getLastSyncLayoutCount();
        resultView.setText(localState);
    }

    private PlayerLicenseManager buildLicenseManager(String baseUrl) {
        // A null URL becomes an empty string, and each call creates its own OkHttpClient.
        PlayerLicenseApiClient apiClient = new PlayerLicenseApiClient(baseUrl == null ? "" : baseUrl, new OkHttpClient());
        return new PlayerLicenseManager(this, apiClient);
    }

    private String resolveCurrentDisplayName() {
        String currentValue = displayNameInput.getText().toString().trim();
        // Empty or whitespace-only input falls back to "Air3 Player".
        if (TextUtils.isEmpty(currentValue)) {
            return "Air3 Player";
        }
        return currentValue;
    }

    private String resolveAppVersion() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The fallback applies only when the lookup throws; a null versionName is returned as
            // is.
            return packageInfo.versionName;
        } catch (Exception exception) {
            return "1.0";
        }
    }

    private String maskToken(String token) {
        // Null is shown as an empty string, and tokens under 12 characters are shown in full, so
        // the two 6-character ends never overlap.
        if (token == null || token.length() < 12) {
            return token == null ? "" : token;
        }
        // Keeps the first and last 6 characters: a 20-character token "abcdefghijklmnopqrst"
        // becomes "abcdef...opqrst".
        return token.substring(0, 6) + "..." + token.substring(token.length() - 6);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow drops queued operations and interrupts the one running, so nothing new
        // starts after the activity is destroyed.
        executor.shutdownNow();
    }
}
