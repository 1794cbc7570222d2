/*
 * OSGi component that loads the native cache library once and hands out NativeVarValuesCache
 * instances bound to it. The no-argument constructor resolves the platform-specific library
 * resource on the classpath and turns compression on; the other constructor takes both values
 * explicitly. EosServerCacheLib declares the native functions that jnr-ffi binds. ByteBuffer
 * mirrors the struct those functions return for variable-length results and errors.
 */
package de.selnenia.ewms.server.jni.cache;

import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.server.jni.Library;
import de.selnenia.ewms.server.rasterizedvalues.IVarValuesCacheFactory;

import java.io.IOException;
import java.net.URL;

import jnr.ffi.Struct;
import jnr.ffi.annotations.LongLong;

import org.osgi.service.component.annotations.Component;

@Component
public class NativeVarValuesCacheFactory implements IVarValuesCacheFactory<NativeVarValuesCache> {
    static {
        // Set in the static initializer so that it is in place before any constructor here loads
        // the library through jnr-ffi.
        System.setProperty("jnr.ffi.asm.enabled", "false");
    }

    public static final String ID = "com.eos.server.cache.rust.factory";

    private final EosServerCacheLib lib;
    private final boolean useCompression;

    public NativeVarValuesCacheFactory() throws IOException {
        // withPlatform adds the platform suffix to the resource path, e.g.
        // "/libs/com_eos_server_cache-linux-x86_64.so" on Linux x86-64.
        this(true, NativeVarValuesCacheFactory.class.getResource(Library.withPlatform("/libs/com_eos_server_cache")));
    }

    @Override
    public String getId() {
        return ID;
    }

    public NativeVarValuesCacheFactory(boolean useCompression, URL url) throws IOException {
        this.useCompression = useCompression;
        // The library is always extracted to a temp copy; only the bound interface is kept, and
        // the Library wrapper with its runtime is dropped.
        Library<EosServerCacheLib> lib = new Library<>(url, EosServerCacheLib.class,true);
        this.lib = lib.getNativeLibrary();
    }

    @Override
    public NativeVarValuesCache create(Raster raster) {
        // Every cache created here shares the one loaded library but gets its own native handle.
        return new NativeVarValuesCache(this.lib, raster, this.useCompression);
    }

    interface EosServerCacheLib {
        jnr.ffi.Pointer create_eos_values_cache(long milli, boolean useCompression);

        void destroy_eos_values_cache(jnr.ffi.Pointer pointer);

        ByteBuffer push_eos_values(jnr.ffi.Pointer pointer, int varInstanceID, String varKey, byte[] varValues, int len);

        void reset_values(jnr.ffi.Pointer pointer, int varInstanceID, String varKey, @LongLong long newEndTs);

        @LongLong
        long get_last_value_ts(jnr.ffi.Pointer pointer);

        void clear_cache(jnr.ffi.Pointer pointer);

        void clear_cache_for_instance(jnr.ffi.Pointer pointer, int varInstanceID);

        void clear_cache_to_timestamp(jnr.ffi.Pointer pointer, @LongLong long toTimestamp);

        void clear_cache_from_timestamp(jnr.ffi.Pointer pointer, @LongLong long toTimestamp);

        ByteBuffer get_keys(jnr.ffi.Pointer pointer, int varInstanceID);

        ByteBuffer get_eos_values(jnr.ffi.Pointer pointer, int varInstanceID, String varKey,
                                  @LongLong long startTs, @LongLong long endTs);

        @LongLong
        long get_ram_size(jnr.ffi.Pointer pointer);

        void free_byte_buffer(ByteBuffer byteBuffer);
    }

    /**
     * jnr lays out Struct fields in declaration order, so length, data pointer and error code must
     * stay in the order the native struct uses.
     */
    public static final class ByteBuffer extends Struct {
        public final Unsigned32 f0_me_len = new Unsigned32();
        public final Struct.Pointer f1_me_byte_data = new Struct.Pointer();
        public final Unsigned8 f2_me_error_code = new Unsigned8();

        public ByteBuffer(jnr.ffi.Runtime runtime) {
            super(runtime);
        }

        public byte getErrorCode() {
            return this.f2_me_error_code.byteValue();
        }

        public byte[] getData() {
            // Copies len bytes out of native memory into a new array; a zero length gives an empty
            // array.
            byte[] data = new byte[f0_me_len.intValue()];
            f1_me_byte_data.get().get(0, data, 0, data.length);
            return data;
        }
    }
}
