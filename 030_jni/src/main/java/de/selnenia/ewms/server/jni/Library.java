/*
 * Resolves a platform-specific native library file name and loads that library through jnr-ffi,
 * exposing the bound interface and its runtime. The static initializer detects architecture and OS
 * once, and withPlatform uses those flags to add a suffix to a base name. The constructor either
 * first copies the library from its URL into the extraction directory, or loads the URL's own file
 * path. It then binds the given interface with LibraryLoader and takes the runtime from the loaded
 * proxy.
 */
package de.selnenia.ewms.server.jni;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Objects;

import jnr.ffi.LibraryLoader;
import lombok.SneakyThrows;

public class Library<T> {
    /**
     * System property naming the directory that extract copies libraries into; it is read once, in
     * the static initializer, so it must be set before this class loads.
     */
    public static final String LIB_EXTRACT_DIR_PROP = "nativelib.extract.dir";
    static final String EXTRACT_DIR;

    public static final boolean ARCH_64;
    public static final boolean ARM_64;
    public static final boolean LINUX;
    public static final boolean OSX;
    public static final boolean WINDOWS;

    static {
        {
            String arch = System.getProperty("os.arch");
            // Only these three spellings count as x86-64 and only aarch64 as ARM 64; any other
            // value leaves both flags false, and withPlatform then returns names unchanged.
            ARCH_64 = "x64".equals(arch) || "amd64".equals(arch) || "x86_64".equals(arch);
            ARM_64 = "aarch64".equals(arch);
        }
        String os = System.getProperty("os.name");
        // Linux is matched case-insensitively, while the macOS and Windows prefixes must match
        // exactly.
        LINUX = os.toLowerCase(Locale.ENGLISH).startsWith("linux");
        OSX = os.startsWith("Mac OS X");
        WINDOWS = os.startsWith("Windows");

        // Falls back to the JVM temp directory when the property is unset.
        EXTRACT_DIR = System.getProperty(LIB_EXTRACT_DIR_PROP, System.getProperty("java.io.tmpdir"));
    }

    /**
     * Example on Linux x86-64: "/libs/com_eos_server_cache" has no dot after its last slash, so it
     * becomes "/libs/com_eos_server_cache-linux-x86_64.so"; "a/b.so" has its extension replaced,
     * giving "a/b-linux-x86_64.so"; a name already ending in the suffix comes back as is.
     */
    public static String withPlatform(String name) {
        final String suffix;
        if (ARCH_64 && LINUX) {
            suffix = "-linux-x86_64.so";
        } else if (ARCH_64 && OSX) {
            suffix = "-osx-x86_64.dylib";
        } else if (ARCH_64 && WINDOWS) {
            suffix = "-windows-x86_64.dll";
        } else if (ARM_64 && LINUX) {
            suffix = "-linux-aarch64.so";
        } else {
            return name;
        }

        if (name.endsWith(suffix)) {
            return name;
        } else if (name.lastIndexOf('.') > name.lastIndexOf('/')) {
            return name.substring(0, name.lastIndexOf('.')) + suffix;
        } else {
            return name + suffix;
        }
    }

    final T lib;

    final jnr.ffi.Runtime runtime;

    public Library(URL url,
                   Class<T> nativeInterface,
                   boolean extract) throws IOException {
        String libToLoad;

        // Extracting gives a resource inside a jar a real filesystem path that the native loader
        // can open.
        if (extract) {
            libToLoad = extract(url);
        } else {
            try {
                // Without extraction the URL must be a file: URL, because File(URI) rejects other
                // schemes with IllegalArgumentException.
                libToLoad = new File(url.toURI()).getAbsolutePath();
            } catch (URISyntaxException e) {
                throw new IOException("Invalid library URL " + url, e);
            }
        }

        this.lib = LibraryLoader.create(nativeInterface).load(libToLoad);

        // Kept so that callers can use getRuntime to allocate jnr structs and memory for this
        // library.
        this.runtime = jnr.ffi.Runtime.getRuntime(this.lib);
    }

    public T getNativeLibrary() {
        return lib;
    }

    public jnr.ffi.Runtime getRuntime() {
        return runtime;
    }

    @SneakyThrows
    private static String extract(URL url) throws IOException {
        // The last path segment of the URL becomes the temp-file prefix; createTempFile requires a
        // prefix of at least three characters.
        final String name = url.getFile().substring(url.getFile().lastIndexOf('/') + 1);
        try {
            final File dir = new File(EXTRACT_DIR);
            if (!dir.exists() || !dir.isDirectory()) {
                throw new IllegalStateException("Invalid extraction directory " + dir);
            }
            // Each call creates a unique temp file, so repeated loads never overwrite each other's
            // copy; the file is deleted when the JVM exits.
            File tmpFile = File.createTempFile(name, "", dir);
            tmpFile.deleteOnExit();

            // A URL whose path exists on disk is read as a plain file; anything else, such as a
            // jar entry, is read through openStream.
            boolean isLocalFile = new File(url.getFile()).exists();

            try (InputStream in = isLocalFile
                    ? new FileInputStream(new File(url.getFile()))
                    : url.openStream(); OutputStream out = Files.newOutputStream(tmpFile.toPath())) {

                java.util.Objects.requireNonNull(in, "Classpath resource not found");
                // Copies in 4 KB chunks until read returns -1; try-with-resources closes both
                // streams before the path is returned.
                byte[] buffer = new byte[4096];
                int read;
                while (-1 != (read = in.read(buffer))) {
                    out.write(buffer, 0, read);
                }
            }

            return tmpFile.getAbsolutePath();
        } catch (IOException e) {
            // Wraps any I/O failure together with the library name; the IllegalStateException for
            // a bad directory is not wrapped.
            throw new IOException("Failed to extract " + name, e);
        }
    }

}
