/*
 * Builds a settings screen entirely in code as a vertical layout inside a ScrollView, with
 * controls for the screenshot feature, pairing with a computer, overlay permission and battery
 * optimisation. Handlers only change stored state or start system screens, then call onResume,
 * which rebuilds every label and enabled flag from the preferences file "n" and live permission
 * checks. Pairing sends an 8-digit code on a background thread and stores the returned "key", and
 * a non-empty "key" is what counts as paired. Enabling screenshots checks the overlay permission,
 * then media access (request code 2), then offers once to pick a folder for deletion (request code
 * 31).
 */
package by.obmedex.nomeronabor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class SettingsActivity extends Activity {
    private TextView status;
    private EditText code;
    /**
     * Assigned only in onCreate, and onResume reads all of them, so the lifecycle order of
     * onCreate before onResume is required.
     */
    private Button pair, unpair, overlay, battery, appInfo, shotBtn, delBtn;
    /**
     * Bound to the main looper, so background-thread results and delayed refreshes touch views on
     * the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels, truncated by the cast: at density 2.75 this is 44 px.
        int dp16 = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(dp16, dp16, dp16, dp16);

        TextView version = new TextView(this);
        String ver = "?";
        // Any failure keeps "?". A null versionName would print as "null" through string
        // concatenation.
        try { ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception ignored) {}
        version.setText("Версия: " + ver);
        version.setTextSize(16);
        version.setPadding(0, 0, 0, dp16 / 2);
        root.addView(version);

        // верхняя кнопка — номера на скриншотах
        shotBtn = new Button(this);
        root.addView(shotBtn);

        delBtn = new Button(this);
        delBtn.setAllCaps(false);
        root.addView(delBtn);
        // Acts as a toggle: with deletion on, it clears it and refreshes the label. Otherwise it
        // opens the folder picker, whose result comes back through onActivityResult.
        delBtn.setOnClickListener(v -> {
            if (ShotCleaner.enabled(this)) {
                ShotCleaner.clear(this);
                onResume();
                Toast.makeText(this, "Удаление скриншотов выключено", Toast.LENGTH_SHORT).show();
            } else {
                pickFolder();
            }
        });

        TextView shotHint = new TextView(this);
        shotHint.setText("Сделайте обычный скриншот — если на нём есть номера, поверх"
            + " экрана появятся рамки. Тап по рамке открывает набор номера; касание"
            + " мимо рамок их не убирает: они пропадают через 9 секунд или когда"
            + " погас экран. Сам скриншот не меняется; после набора по рамке он может"
            + " удаляться (кнопка выше), остальные не трогаем. Распознавание — на телефоне,"
            + " интернет не используется.\n");
        root.addView(shotHint);

        status = new TextView(this);
        status.setTextSize(18);
        root.addView(status);

        code = new EditText(this);
        code.setHint("Код с компьютера (8 цифр)");
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        root.addView(code);

        pair = new Button(this); pair.setText("Подключить"); root.addView(pair);
        unpair = new Button(this); unpair.setText("Отключить от компьютера"); root.addView(unpair);

        overlay = new Button(this);
        overlay.setText("Разрешить открывать набор сразу (нужно для работы без уведомлений)");
        root.addView(overlay);

        appInfo = new Button(this);
        appInfo.setText("Переключатель не нажимается? Открыть настройки приложения");
        root.addView(appInfo);

        battery = new Button(this);
        battery.setText("Не засыпать в фоне (отключить экономию батареи)");
        root.addView(battery);

        TextView tip = new TextView(this);
        tip.setText("\nНа компьютере кликните по телефонной ссылке (или выделите номер и"
            + " нажмите своё сочетание клавиш). Номер сразу окажется в наборе номера,"
            + " останется нажать вызов. Если разрешение «поверх других окон» не выдано,"
            + " вместо этого придёт уведомление «Позвонить …».");
        tip.setGravity(Gravity.START);
        root.addView(tip);

        // The instance-initializer block of this anonymous subclass adds root as the scroll view's
        // only child.
        ScrollView sv = new ScrollView(this) {{ addView(root); }};
        setContentView(sv);

        appInfo.setOnClickListener(v -> {
            Toast.makeText(this,
                "Нажмите ⋮ (три точки) справа вверху → «Разрешить ограниченные настройки». "
                + "Потом вернитесь и включите «поверх других окон».", Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())));
        });
        // Checks run in a fixed order: turn off if on, else overlay permission, else media
        // permission, else enable. After granting overlay the user must tap again, but the media
        // grant is finished automatically in onRequestPermissionsResult.
        shotBtn.setOnClickListener(v -> {
            if (ScreenshotService.enabled(this)) {
                ScreenshotService.setEnabled(this, false);
                ScreenshotService.stop(this);
                ui.postDelayed(this::onResume, 300);
            } else if (!Settings.canDrawOverlays(this)) {
                Toast.makeText(this, "Сначала включите переключатель «поверх других окон» для «Набор номера», потом вернитесь и нажмите снова", Toast.LENGTH_LONG).show();
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
            } else if (!ScreenshotService.hasMediaPermission(this)) {
                Toast.makeText(this, "В запросе выберите «Разрешить доступ ко всем фото» — иначе новые скриншоты не будут видны", Toast.LENGTH_LONG).show();
                // API 33 and above uses READ_MEDIA_IMAGES and older releases
                // READ_EXTERNAL_STORAGE. Code 2 is the value onRequestPermissionsResult looks for.
                requestPermissions(new String[]{Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
            } else {
                ScreenshotService.setEnabled(this, true);
                ScreenshotService.ensure(this);
                Toast.makeText(this, "Включено: сделайте скриншот с номером", Toast.LENGTH_LONG).show();
                ui.postDelayed(this::onResume, 400);
                // Runs after the 400 ms label refresh. offerFolder itself makes sure the dialog
                // appears at most once.
                ui.postDelayed(this::offerFolder, 1200);  // один раз — про выбор папки для удаления
            }
        });
        pair.setOnClickListener(v -> doPair());
        unpair.setOnClickListener(v -> doUnpair());
        overlay.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + getPackageName()))));
        battery.setOnClickListener(v -> startActivity(new Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:" + getPackageName()))));

        // Request code 1 is not handled in onRequestPermissionsResult, so the notification grant
        // result is ignored here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
    }

    // после разрешения media — сам включаем «Набор номера» со скриншотов
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 2 is acted on. It checks hasMediaPermission instead of the grant array, then
        // repeats the enable steps of the shot button's last branch.
        if (requestCode == 2) {
            if (ScreenshotService.hasMediaPermission(this)) {
                ScreenshotService.setEnabled(this, true);
                ScreenshotService.ensure(this);
                Toast.makeText(this, "Включено: сделайте скриншот с номером", Toast.LENGTH_LONG).show();
                ui.postDelayed(this::onResume, 400);
                ui.postDelayed(this::offerFolder, 1200);
            } else {
                Toast.makeText(this, "Нет доступа ко всем фото — номера на скриншотах работать не будут", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void pickFolder() {
        Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The picker opens at ShotCleaner.initialUri(), and the flags ask for persistable,
        // prefix-wide read and write access to the chosen tree.
        it.putExtra(DocumentsContract.EXTRA_INITIAL_URI, ShotCleaner.initialUri());
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        try {
            // Code 31 is matched in onActivityResult. The catch turns a missing picker activity
            // into a toast instead of a crash.
            startActivityForResult(it, 31);
        } catch (Exception e) {
            Toast.makeText(this, "Не удалось открыть выбор папки", Toast.LENGTH_LONG).show();
        }
    }

    // один раз объяснить и предложить выбрать папку (вызывается после ON)
    private void offerFolder() {
        // Returns early when the screen was closed meanwhile, once deletion is set up or the question
        // has been asked. The flag is saved before the dialog shows, so pressing "Не нужно" or
        // dismissing it also counts as asked.
        if (isFinishing() || isDestroyed()
            || ShotCleaner.enabled(this) || sp().getBoolean("askedDel", false)) return;
        sp().edit().putBoolean("askedDel", true).apply();
        new AlertDialog.Builder(this)
            .setTitle("Удалять использованный скриншот?")
            .setMessage("Скриншот, по которому вы перешли в набор, можно удалять автоматически,"
                + " остальные не трогаем. Для этого один раз выберите папку со скриншотами: на"
                + " следующем экране нажмите «Использовать эту папку», потом «Разрешить».")
            .setPositiveButton("Выбрать папку", (d, w) -> pickFolder())
            .setNegativeButton("Не нужно", null)
            .show();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling or getting no URI leaves deletion off and changes nothing.
        if (requestCode == 31 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            ShotCleaner.setTree(this, data.getData());
            Toast.makeText(this, "Готово: скриншот, по которому набрали номер, будет удаляться", Toast.LENGTH_LONG).show();
            onResume();
        }
    }

    private SharedPreferences sp() {
        // Every preference key used here lives in this file: "key", "last", "askedOverlay" and
        // "askedDel".
        return getSharedPreferences("n", MODE_PRIVATE);
    }

    @Override protected void onResume() {
        super.onResume();
        shotBtn.setText(ScreenshotService.enabled(this)
            ? "Выключить номера на скриншотах" : "Включить номера на скриншотах");
        delBtn.setText(ShotCleaner.enabled(this)
            ? "Удалять скриншот после набора: включено (нажмите, чтобы выключить)"
            : "Удалять скриншот после набора: выбрать папку");
        String key = sp().getString("key", "");
        boolean paired = !key.isEmpty();
        // Started again on every resume while paired. Exceptions from starting the service are
        // swallowed.
        if (paired) try { PollService.start(this); } catch (Exception ignored) {}
        // Opens the overlay settings automatically at most once. askedOverlay is written before
        // startActivity, so coming back from that screen does not open it again.
        if (paired && !Settings.canDrawOverlays(this) && !sp().getBoolean("askedOverlay", false)) {
            sp().edit().putBoolean("askedOverlay", true).apply();
            Toast.makeText(this, "Включите переключатель для «Набор номера», чтобы набор открывался сразу", Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName())));
        }
        String last = sp().getString("last", "");
        // состояние «подключено/нет»
        status.setText(paired
            ? "Подключено к компьютеру." + (last.isEmpty() ? "" : "\nПоследний номер: " + last)
            : "Не подключено. Запустите программу на компьютере и введите код.");
        // Code entry and pairing are enabled only when unpaired, and unpairing only when paired,
        // so just one path is ever active.
        code.setEnabled(!paired);
        pair.setEnabled(!paired);
        unpair.setEnabled(paired);
        overlay.setText(Settings.canDrawOverlays(this)
            ? "Набор открывается сразу (разрешено)"
            : "Разрешить открывать набор сразу (нужно для работы без уведомлений)");
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        battery.setText(pm.isIgnoringBatteryOptimizations(getPackageName())
            ? "Экономия батареи отключена (хорошо)"
            : "Не засыпать в фоне (отключить экономию батареи)");
    }

    private void doPair() {
        // Strips every non-digit: "1234 5678" becomes "12345678" and passes, while "1234-567"
        // leaves 7 digits and is rejected.
        String c = code.getText().toString().replaceAll("\\D", "");
        if (c.length() != 8) { Toast.makeText(this, "Нужно 8 цифр", Toast.LENGTH_SHORT).show(); return; }
        // Disabled while the request runs so a second tap cannot send a duplicate. The onResume
        // posted afterwards enables it again if pairing failed.
        pair.setEnabled(false);
        new Thread(() -> {
            String err = null;
            try {
                // If the response has ok set, the returned key is stored. An error value of "code"
                // gives the expired-code message, any other value is shown as-is, and any
                // exception is reported as no connection.
                JSONObject resp = Api.call("pair", "", "code=" + Api.enc(c), 15000);
                // getString throws when "key" is absent. The catch below reports that as a
                // connection error too.
                if (resp.optBoolean("ok")) sp().edit().putString("key", resp.getString("key")).apply();
                else err = "code".equals(resp.optString("error"))
                    ? "Код не подходит или устарел. Покажите новый код на компьютере."
                    : "Ошибка: " + resp.optString("error");
            } catch (Exception e) { err = "Нет связи с сервером: " + e.getMessage(); }
            // Copied into an effectively final local so the lambda can capture it.
            String msg = err;
            // A toast appears only on failure, but the screen is refreshed in every case, showing
            // paired state after success.
            ui.post(() -> { if (msg != null) Toast.makeText(this, msg, Toast.LENGTH_LONG).show(); onResume(); });
        }).start();
    }

    private void doUnpair() {
        // Read before removal, because the background unpair request still needs to send it.
        String key = sp().getString("key", "");
        // Local state is cleared first and the server call is fire-and-forget with errors ignored,
        // so the phone unpairs even offline.
        sp().edit().remove("key").remove("last").apply();
        stopService(new Intent(this, PollService.class));
        new Thread(() -> { try { Api.call("unpair", "", "key=" + Api.enc(key), 10000); } catch (Exception ignored) {} }).start();
        // apply() updates the in-memory preferences at once, so this refresh already shows the
        // unpaired state.
        onResume();
    }
}
