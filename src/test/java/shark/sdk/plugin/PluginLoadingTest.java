/*
 * Follows plugin loading up to the point where a plugin's manifest info is refused. A jar is built
 * whose "info" manifest attribute is plain JSON in hex, so PluginInfoLoader throws
 * PluginException. The same refusal is then followed through PluginManager.getPlugin and through a
 * NativeSdkScene, which must report LoadPluginError exactly once. A separate test checks that
 * PluginInfoStore returns a saved PluginInfo through a new instance.
 */
package shark.sdk.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import shark.sdk.Code;
import shark.sdk.SharkSdk;
import shark.sdk.listener.SharkListener;
import shark.sdk.scenes.NativeSceneContext;
import shark.sdk.scenes.NativeSdkScene;

/**
 * Plugin loading up to the RSA check of the plugin's info, which no plugin here passes.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginLoadingTest {

    /**
     * The name, version and provider here are what the store test reads back.
     */
    private static final String INFO = "{\"name\":\"bs\",\"version\":3,\"provider\":\"com.mivarex.stub.AdService\"}";

    private final Application mApp = RuntimeEnvironment.getApplication();

    /** A jar whose manifest info is the plain info in hex, not encrypted with the maker's key. */
    private File plainInfoJar() throws Exception {
        // Each byte becomes two lowercase hex digits; for example, '{' (0x7b) becomes "7b".
        StringBuilder hex = new StringBuilder();
        for (byte b : INFO.getBytes(StandardCharsets.UTF_8)) {
            hex.append(String.format("%02x", b));
        }
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(new Attributes.Name("info"), hex.toString());
        File jar = new File(mApp.getCacheDir(), "plain.jar");
        // The jar holds only the manifest, and closing the stream at once writes it out.
        new JarOutputStream(new FileOutputStream(jar), manifest).close();
        return jar;
    }

    private PluginInfo info(String path, String size) {
        PluginInfo info = new PluginInfo();
        // path and size are set after fromJson, on top of what INFO supplies.
        info.fromJson(INFO);
        info.path = path;
        info.putExtra("size", size);
        return info;
    }

    @Test
    public void pluginWithInfoNotFromMakersKeyIsRefused() throws Exception {
        File jar = plainInfoJar();
        assertThrows(PluginException.class, () -> new PluginInfoLoader().loadInfo(jar.getPath()));
        // The jar is closed again: no open file of this process is it.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(jar.getCanonicalPath(), fd.getCanonicalPath());
        }

        // Installed under "bs", it is still refused when loaded, and the scene reports it.
        PluginInfoStore store = new PluginInfoStore();
        store.init(mApp);
        // The saved size is the jar's real length as text.
        store.save(info(jar.getPath(), "" + jar.length()));
        // Looking up "bs" finds the saved info, and loading it meets the same refusal.
        assertThrows(PluginException.class, () -> PluginManager.getInstance(mApp).getPlugin("bs"));

        final List<Integer> errors = new ArrayList<>();
        NativeSdkScene scene = SharkSdk.getInstance().createScene(mApp, new NativeSceneContext("p"));
        scene.setListener(new SharkListener() {
            @Override
            public void onError(int code, String msg) {
                errors.add(code);
            }
        });
        // load reports the refusal through onError instead of throwing.
        scene.load();
        // Exactly one error arrives, with the LoadPluginError code.
        assertEquals(Arrays.asList(Code.LoadPluginError.getCode()), errors);
    }

    @Test
    public void storeKeepsWhatItSaves() {
        PluginInfoStore store = new PluginInfoStore();
        store.init(mApp);
        store.save(info("/data/bs.jar", "1234"));

        // A second store on the same context reads what the first saved, so the data outlives the
        // instance.
        PluginInfoStore again = new PluginInfoStore();
        again.init(mApp);
        PluginInfo loaded = again.load("bs");
        assertEquals("bs", loaded.name);
        assertEquals(3, loaded.version);
        assertEquals("/data/bs.jar", loaded.path);
        // The size was saved as the text "1234" and is read back as an int.
        assertEquals(1234, loaded.getIntExtra("size"));
        assertEquals("com.mivarex.stub.AdService", loaded.getString("provider"));
        // An unknown name throws rather than returning null.
        assertThrows(PluginException.class, () -> again.load("other"));
    }
}
