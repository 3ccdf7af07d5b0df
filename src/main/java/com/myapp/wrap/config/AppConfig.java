/*
 * Loads a JSON config once per process into the static Instance and into ConfigAdapter.dibaqu, and
 * keeps small string settings in private shared preferences. init reads the file, then fill walks
 * each public field by name, and convert builds strings, lists and nested module objects
 * recursively. init must run before getLocalConfig or writeLocalConfig, because both use the
 * application context it stores.
 */
package com.myapp.wrap.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.myapp.wrap.dibaqu.ConfigAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

// App settings read from source/config.json; JSON keys are the field names.
public class AppConfig {
    private static final String TAG = "AppConfig";
    private static final String CONFIG_PATH = "source/config.json";
    private static final String PREFS_NAME = "app_config";

    /**
     * Null until init finishes; after that, init returns early and never reloads, even if a newer
     * file appears.
     */
    public static AppConfig Instance;
    private static Context appContext;

    public String appUrl;
    public AppBarModule header;
    public StatusBarModule statusBar;
    public BottomNavModule footer;
    public NavMenuModule drawer;
    public DownMenuModule dropdownBar;
    public BottomDialogModule bottomBar;
    public LongPressModule longPress;
    public NoNetModule noNet;
    public LoadingStyleModule loadStyle;
    public BackBtnModule exit;
    public GuideModule guide;
    public ADModule advertising;
    public PrivacyModule agreement;
    public RefreshModule fresh;
    public SwipeBackModule skidBack;
    public HideBottomModule hideBottom;
    public UserAgentModule userAgent;
    public ZoomModule zoom;
    public InjectJSModule injectJs;
    public InstallTipModule installTip;
    public LaunchMiniProgramModule launchMiniProgram;
    public X5Module useX5;

    // Loads the config once: the hot-updated copy under files/ wins over the bundled asset.
    public static void init(Context context) {
        // Stored before the early return so the preference helpers still get a context when init
        // is called again.
        appContext = context.getApplicationContext();
        if (Instance != null) {
            return;
        }
        AppConfig config = new AppConfig();
        ConfigAdapter adapter = new ConfigAdapter();
        try {
            // Any failure here, whether a missing file, bad JSON or a field-type mismatch, lands
            // in the catch below.
            JSONObject json = new JSONObject(readConfig(appContext));
            fill(config, json);
            // The optional "dibaqu" object fills the adapter by the same reflection; without it
            // the adapter keeps null fields.
            JSONObject dibaqu = json.optJSONObject("dibaqu");
            if (dibaqu != null) {
                fill(adapter, dibaqu);
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot load " + CONFIG_PATH, e);
            // Fresh objects replace any partly filled ones, so callers see all-null fields rather
            // than half a config.
            config = new AppConfig();
            adapter = new ConfigAdapter();
        }
        // Both statics are published together at the end, whether parsing succeeded or was
        // replaced by empty objects.
        Instance = config;
        ConfigAdapter.dibaqu = adapter;
    }

    /**
     * Returns null for a key that was never written.
     */
    public static String getLocalConfig(String key) {
        return prefs().getString(key, null);
    }

    public static void writeLocalConfig(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    /**
     * appContext is set only by init; calling this earlier throws NullPointerException.
     */
    private static SharedPreferences prefs() {
        return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String readConfig(Context context) throws Exception {
        // The same relative path is used in the files directory and, as a fallback, in the assets.
        File file = new File(context.getFilesDir(), CONFIG_PATH);
        InputStream in = file.exists() ? new FileInputStream(file) : context.getAssets().open(CONFIG_PATH);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // Copies in 8 KiB chunks until end of stream, so the whole file is held in memory
            // before UTF-8 decoding.
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    // Sets each public instance field of target from the key of the same name.
    private static void fill(Object target, JSONObject json) throws Exception {
        // getFields lists public fields, inherited ones included; private and protected fields are
        // never touched.
        for (Field field : target.getClass().getFields()) {
            // isNull is true both for an absent key and for JSON null, so either case leaves the
            // field at its default, usually null.
            if (Modifier.isStatic(field.getModifiers()) || json.isNull(field.getName())) {
                continue;
            }
            // Passes both the declared class and the generic type, because convert needs the
            // generic form to find a list's element type.
            field.set(target, convert(field.getType(), field.getGenericType(), json.get(field.getName())));
        }
    }

    /**
     * Example: {"header":{"title":"Home","left":[{"label":"Back"}]}} gives an AppBarModule whose
     * title is "Home" and whose left list holds one ButtonItem labelled "Back".
     */
    private static Object convert(Class<?> type, Type genericType, Object value) throws Exception {
        if (type == String.class) {
            // Numbers and booleans are stringified here, so 3 becomes "3" and true becomes "true".
            return String.valueOf(value);
        }
        if (List.class.isAssignableFrom(type)) {
            // Reads the element class from List<X>; the value must be a JSONArray, or the cast
            // throws.
            Class<?> itemType = (Class<?>) ((ParameterizedType) genericType).getActualTypeArguments()[0];
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(convert(itemType, itemType, array.get(i)));
            }
            return list;
        }
        // Any other type needs a no-argument constructor and a JSON object value; otherwise this
        // throws and init falls back.
        Object module = type.getDeclaredConstructor().newInstance();
        fill(module, (JSONObject) value);
        return module;
    }
}
