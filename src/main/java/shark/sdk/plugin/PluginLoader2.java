/*
 * Installs plugin packages into private storage, keeps their stored records in step with a bundled
 * copy, and builds class loaders for them. loadPluginHost drives the flow: it returns a cached
 * PluginLoader, or reads the stored record and reinstalls from the bundled source when the record
 * or file is missing or outdated. It then re-parses the installed file, resolves any dependencies
 * by loading them recursively through itself, and creates the loader. parsePlugin extracts a
 * temporary copy through the DexProcessor factory and reads its JSON info; copyPluginFile then
 * moves the bytes into pluginDir under a name derived from the package name's MD5. Subclasses must
 * set pluginDir and reader and supply the PluginInfoStore.
 */
package shark.sdk.plugin;

import android.content.Context;
import android.util.Log;

import shark.sdk.debug.SdkDebugSettings;
import shark.sdk.debug.SdkLogger;
import shark.sdk.plugin.api.PluginInfoSource;
import shark.sdk.utils.FileUtils;
import shark.sdk.utils.Md5Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract class PluginLoader2 {

    /**
     * 工厂方法
     */
    public interface PluginFactory {

        /**
         * tmpName is the temporary file name the created handle's file is expected to use;
         * parsePlugin builds it from an MD5 hash.
         */
        PluginHandle create(String className, String tmpName) throws PluginException;
    }
    public interface PluginHandle {

        public DexUri getDexUri();

        public File getFile();
    }

    /**
     * Set by the subclass constructor; copyPluginFile writes installed plugins here.
     */
    File pluginDir;
    Context context;
    /**
     * Must be set before parsing, or parsePlugin throws "Plugin reader is null".
     */
    PluginInfoSource reader;

    /**
     * Created lazily and empty by resolveAlias; a name with no entry resolves to itself.
     */
    private Map<String, String> aliases;

    private PluginFactory factory;

    private SdkLogger eventLogger;

    private SdkLogger logger;

    public PluginLoader2(Context context) {
        eventLogger = SdkDebugSettings.getInstance().eventLogger;
        logger = SdkDebugSettings.getInstance();
        // context is assigned before the DexProcessor is built from it.
        this.context = context;
        PluginLoader.initialize();
        factory = new DexProcessor(this.context);
    }

    public abstract PluginInfoStore getPluginList();

    /**
     * 获取指定插件信息
     *
     * @param name 插件的包名
     * @return 插件的版本信息
     */
    private PluginInfo getInstalledPlugin(String name) throws PluginException {
        return getPluginList().load(name);
    }

    /**
     * fetch plugin basic info from apk file
     *
     * @param path 插件路径
     * @return 插件应用基本信息
     */
    private synchronized PluginInfo fetchPlugin(String path) throws PluginException {
        return parsePlugin(path, true);
    }

    /**
     * parse plugin from apk file
     *
     * @param className 插件路径
     * @param autoRemove 是否自动删除插件apk
     * @return 插件应用基本信息
     */
    private synchronized PluginInfo parsePlugin(String className, boolean autoRemove) throws PluginException {
        PluginInfo pluginInfo;
        PluginHandle handle = null;
        String processName = PluginProcess.getProcessName(android.os.Process.myPid());
        try {
            String realPkgName = resolveAlias(className);
            // Hashing the name together with the process name gives each process its own temp
            // file, so two processes parsing the same plugin do not write the same file.
            String hexString = Md5Utils.md5Hex((className + processName).getBytes());
            String tmpName = hexString + ".temp";
            handle = factory.create(realPkgName, tmpName);

            File apkFile;
            String path = handle.getFile().getPath();
            if (path == null) {
                throw new PluginException("Plugin path is null");
            }
            apkFile = new File(path);
            // Rejects empty paths and paths that are missing or are directories before the info is
            // read.
            if("".equals(path) || !apkFile.exists() || !apkFile.isFile()) {
            	logger.error("path "+ path+" invalid");
            	throw new PluginException("plugin path is illegal");
            }
            if (reader == null) {
                throw new PluginException("Plugin reader is null");
            }
            byte[] infoBuf = reader.loadInfo(path);
            if (infoBuf == null) {
                throw new PluginException("load plugin info failed");
            }
            // The stored info uses '^' where the JSON needs an apostrophe, so it is converted back
            // before fromJson.
            String info = new String(infoBuf).replace("^", "\'"); //replace with '
            // parse as plugin info
            pluginInfo = new PluginInfo();
            pluginInfo.fromJson(info);
            // The file length is kept as the "size" extra; copyPluginFile and loadPluginHost
            // compare it to decide whether a copy is current.
            pluginInfo.putExtra("size", "" + apkFile.length());
            pluginInfo.path = path;
            pluginInfo.config = handle.getDexUri();

        } finally {
            // Runs on success and failure alike, so with autoRemove the temporary copy is deleted
            // even when parsing throws; pluginInfo.path still points at the deleted file.
            if (handle != null && autoRemove) {
                if (handle.getFile() != null && handle.getFile().exists()) {
                	handle.getFile().delete();
                }
            }
        }
        return pluginInfo;
    }

    private String resolveAlias(String name) {
        Map<String, String> aliases = this.aliases;
        if (aliases == null) {
            aliases = this.aliases = new HashMap<String, String>();
        }
        return aliases.containsKey(name) ? aliases.get(name) : name;
    }

    /**
     * update the plugin from assets. If the plugin is not found in the data
     * dir, but presents in assets, use the one in assets
     *
     * @param path 插件路径
     * @return 插件信息
     */
    private synchronized PluginInfo updatePlugin(String path) throws PluginException {
        PluginInfo info = fetchPlugin(path);
        PluginInfoStore infoList;
        try {
            // Used only as an existence check: if the name is not stored, or anything below
            // throws, the catch falls back to a fresh install.
            getInstalledPlugin(info.name);
            logger.error("Plugin:  " + info.name + " is installed, go check update");
            infoList = getPluginList();
            if (infoList == null) {
                throw new PluginException((info.name + "is not installed"));
            }
            copyPluginFile(info);
            infoList.update(info);
            
        } catch (PluginException e) {
           // Copy or update failures also land here, so an installed plugin whose update fails is
           // saved again; exceptions from installPlugin propagate.
           installPlugin(info);
        }
        return info;
    }

    /**
     * install the plugin to local
     */
    private void installPlugin(PluginInfo plugin) throws PluginException {
        PluginInfoStore pluginInfoStore = getPluginList();
        if (pluginInfoStore == null) {
            throw new PluginException("DexInfoList is null");
        } else if (plugin == null) {
            throw new PluginException("plugin is null");
        }

        copyPluginFile(plugin);
        pluginInfoStore.save(plugin);
    }

    /**
     * 将插件copy到私有目录
     */
    private void copyPluginFile(PluginInfo plugin) throws PluginException {
        // Example: a name whose MD5 hex starts with "ab" and version 3 gives the file "<hex>_3.ab"
        // inside pluginDir.
        String hexString = Md5Utils.md5Hex(resolveAlias(plugin.name).getBytes());
        final int DIR_NUM = 2;
        String dirName = hexString.substring(0, DIR_NUM);
        File pluginFile = new File(pluginDir, hexString + "_" + plugin.version + "." + dirName);
        try {
            FileUtils.FileOps.createFile(pluginFile);
        } catch (IOException e) {
            throw new PluginException("newInstance file " + pluginFile + " fail", e);
        }
        // The record's path is switched to the installed file before copying, so callers see the
        // final location even if the copy is skipped.
        plugin.path = pluginFile.getPath();
        // check for duplicated task
        if (pluginFile.length() > 0 && pluginFile.length() == plugin.getIntExtra("size")) {
            logger.info("Plugin " + pluginFile.getPath() +
                    " is already exist, cancel move task");
            return;
        }
        // Opened only to copy; copyStream closes it.
        InputStream input = openDexStream(plugin.config);
        try {
        	logger.info("begin move plugin "+plugin.config+"to"+ pluginFile.getPath());
        	FileUtils.FileOps.copyStream(input, pluginFile);
        } catch (IOException e) {
            throw new PluginException("move file " + plugin.config + " to " + pluginFile.getPath() + " fail", e);
        }
    }

    private InputStream openDexStream(DexUri dexUri) throws PluginException {
        if(dexUri==null){
            throw new PluginException("Plugin dexUri is null");
        } else if (dexUri.scheme == null) {
            try {
                return context.getAssets().open(dexUri.toString());
            } catch (IOException e) {
                throw new PluginException("open " + dexUri.toString() + "in assets failed", e);
            }        		
        } else if ("file".equals(dexUri.scheme)) {
            try {
                return new FileInputStream(new File(dexUri.getPath()));
            } catch (FileNotFoundException e) {
                throw new PluginException("open " + dexUri.toString() + "in assets failed", e);
            }
        } else {
            // Only asset paths and "file" URIs can be opened; any other scheme is refused.
            throw new PluginException("not support scheme" + dexUri.scheme);
        }
    }

    /**
     * 根据包名，返回一个plugin的handle。如果它已经被加载过，则返回之前加载的。
     *
     * @return 包含entry指定的plugin的PluginHandle
     */
    final synchronized PluginLoader loadPluginHost(String pkgname) throws PluginException {
        // A loader already created for this package is returned as is, so installation checks run
        // only once per package per loader.
        PluginLoader handle = PluginLoader.get(pkgname);
        if (handle != null) {
            return handle;
        }
        PluginInfo pluginInfoState = null;
        try {
            PluginInfoStore pluginList = getPluginList();
            if (pluginList == null) {
                throw new PluginException("local installed Pluginlist is null");
            }
            pluginInfoState = pluginList.load(pkgname);
            File f = new File(pluginInfoState.path);
            if (!f.exists()) {
                throw new PluginException("not found plugin " + pluginInfoState.path);
            }
        } catch (PluginException e) {
            // A missing record or file triggers an install from the bundled source; the state is
            // cleared so the comparison below is skipped.
            updatePlugin(pkgname);
            pluginInfoState = null;
        }
        // try to fix the removed or modified plugin from assets
        try {
            // Records with size 0 are not compared with the bundled copy.
            if (pluginInfoState != null && pluginInfoState.getIntExtra("size") != 0) {
                final PluginInfo backupPluginInfo = fetchPlugin(pluginInfoState.name);
                File oldPlugin = new File(backupPluginInfo.path);
                // Reinstalls when the bundled copy is newer, or the same version with a different
                // size: stored v2 against bundled v3 reinstalls, and v2 of 1000 bytes against v2
                // of 1200 bytes also reinstalls.
                if (pluginInfoState.version < backupPluginInfo.version ||
                        pluginInfoState.version == backupPluginInfo.version &&
                                pluginInfoState.getIntExtra("size") != backupPluginInfo.getIntExtra("size")) {
                    logger.info("Plugin version or Size is not match"); // conflict
                    try {
                        installPlugin(backupPluginInfo);
                    } finally {
                        // oldPlugin was built from the fetched copy's path before installPlugin
                        // changed that path, so this deletes the temporary copy.
                        oldPlugin.delete();
                    }
                }
            }
        } catch (PluginException e) {
            // Failures in this repair step are only logged; loading goes on with whatever is
            // installed.
            logger.logThrowable(e);
        }
        PluginInfo loaderInfo;
        try {
             loaderInfo = getInstalledPlugin(pkgname);
        } catch (PluginException e) {
            logger.error("Plugin " + pkgname + "is not install");
            throw new PluginException("Plugin "+pkgname+"not installed");
        }
        // Re-parses the installed file without deleting it, to confirm the installed bytes still
        // yield plugin info.
        PluginInfo parsedInfo = parsePlugin("file://" + loaderInfo.path, false);

        // A plugin named "dev" skips the check; otherwise a failed check releases the bundled copy
        // again and checks once more, throwing if that also fails.
        if(loaderInfo.name.equals("dev") || checkPlugin(loaderInfo, parsedInfo)){
        	if(logger.enabled){
            	Log.d("SharkSdk", "plugin is install successful");
        	}
        } else {
            logger.error(loaderInfo.path + " Check failed， try to release plugin from assets" );
            updatePlugin(loaderInfo.name);
            loaderInfo = getInstalledPlugin(pkgname);
            parsedInfo = parsePlugin("file://" + loaderInfo.path, false);
            if(!checkPlugin(loaderInfo, parsedInfo)){
                throw new PluginException("check assets plugin failed");
            }
        }
        Map<String, String> extras;
        // The optional "entry" extra names what loadPlugin is given once the loader exists; with
        // no extras or no entry, nothing is loaded eagerly.
        String entry = (extras = parsedInfo.extras) != null ? extras.get("entry") : null;

        if(parsedInfo.type == null || "".equals(parsedInfo.type)){
            parsedInfo.type = "dex";
        }
        
        ClassLoader depends;
        // A blank depend string means the plugin's parent loader is the one that loaded this
        // class.
        if (parsedInfo.getDepend() == null || parsedInfo.getDepend().trim().isEmpty()) {
            depends = PluginLoader2.this.getClass().getClassLoader();
        } else {
            depends = resolveDependencies(parsedInfo);
        }
        PluginLoader pluginLoader = PluginLoader.createLoader(context, parsedInfo, depends);
        if (entry != null && pluginLoader != null) {
            pluginLoader.loadPlugin(entry);
        }

        return pluginLoader;
    }
	private boolean checkPlugin(PluginInfo loaderInfo, PluginInfo parsedInfo) {
		File f = new File(loaderInfo.path);
		if (!f.exists()) {
			logger.error("plugin file " + loaderInfo.path + " is not exist");
			return false;
		}
		if (parsedInfo == null) {
			logger.error("did not find plugin info"
					+ loaderInfo.path);
			return false;
		}
		return true;
	}

    /**
     * The depend string lists packages separated by '|', for example "a|b" gives two DependPlugin
     * entries. Each is loaded by a recursive loadPluginHost call; the monitor is reentrant, so the
     * nested synchronized call on the same thread does not block.
     */
    private ClassLoader resolveDependencies(PluginInfo parsedInfo) throws PluginException{
        try {
            final PluginInfo.DependPlugin[] dependencies;
            String depend = parsedInfo.getDepend();
            if (depend == null) {
                dependencies = new PluginInfo.DependPlugin[0];
            } else if (depend.contains("|")) {
                String[] parts = depend.split("\\|");
                dependencies = new PluginInfo.DependPlugin[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    dependencies[i] = parsedInfo.new DependPlugin(parts[i]);
                }
            } else {
                dependencies = new PluginInfo.DependPlugin[]{parsedInfo.new DependPlugin(depend)};
            }
            final List<ClassLoader> loaders = new ArrayList<ClassLoader>();
            for (PluginInfo.DependPlugin dependency : dependencies) {
                PluginLoader loadedDepend = loadPluginHost(dependency.name);
                PluginInfo loadedDependencyInfo = loadedDepend.info;
                // A version of -1 accepts any installed version; otherwise the loaded dependency
                // must be at least the required version.
                if (dependency.version != -1 && loadedDepend.info.version < dependency.version) {
                    throw new PluginException("plugin " + parsedInfo.name + " handler " + dependency + " but found " + loadedDependencyInfo.name);
                }
                loaders.add(loadedDepend.getClassLoader2());
            }
            if(loaders.size() == 0){
                return PluginLoader2.this.getClass().getClassLoader();
            }else if (loaders.size() == 1) {
                return loaders.get(0);
            } else {
                // return a classloader delegate with loaders
                return new ClassLoader() {
                    @Override
                    protected final Class<?> findClass(String name) throws ClassNotFoundException {
                        // findClass runs only after the default parent loader has failed; the
                        // dependency loaders are then tried in declaration order, and the first
                        // that finds the class wins.
                        for (ClassLoader loader : loaders) {
                            try {
                                return loader.loadClass(name); // try one by one
                            } catch (ClassNotFoundException e) {
                                // try the next loader
                            }
                        }
                        throw new ClassNotFoundException(name);
                    }
                };
            }
        } catch (PluginException e) {
            throw new PluginException("load " + parsedInfo + " depend plugins fail", e);
        }
    }

    static final class DefaultPluginLoader extends PluginLoader2 {


        private PluginInfoStore pluginList;

        public DefaultPluginLoader(Context context){
            super(context);
            // Private app directory used as pluginDir; reader is set here so parsePlugin can run.
            pluginDir = this.context.getDir("SharkAdlugins", Context.MODE_PRIVATE);
            reader = new PluginInfoLoader();
        }

        @Override
        public final PluginInfoStore getPluginList() {
            // The store is created and initialised with the context on first use, then reused.
            PluginInfoStore list = pluginList;
            if (list == null) {
                list = pluginList = new PluginInfoStore();
                list.init(context);
            }
            return list;
        }
    }

    public final static class PluginProcess {

        /**
         * Cached for the life of the process, so later calls ignore their pid argument.
         */
        private static String processName;

        static synchronized String getProcessName(int pid) {
            if (processName != null) {
                return processName;
            }
            // The first line of cmdline holds the process name; trim also strips the trailing NUL
            // bytes, since they sort below the space character.
            File file = new File("/proc/" + pid + "/cmdline");
            if (!file.canRead()) {
                // The fallbacks use this process's own pid as the name, not the pid passed in.
                return processName = "" + android.os.Process.myPid();
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        new FileInputStream(file)))) {
                String line = reader.readLine();
                if (line == null || "".equals(line.trim())) {
                    return processName = "" + android.os.Process.myPid();
                }
                return processName = line.trim();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached only after a read error.
            return processName = "" + android.os.Process.myPid();
        }
    }
}
