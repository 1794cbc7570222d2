/*
 * Keeps rasterized variable values in a native cache owned by the loaded library and offers it
 * through IVarValuesCache. The constructor creates one native cache handle, and every other call
 * passes that handle, usually with the variable instance id and key. Calls that return a native
 * byte buffer check its error code and turn a nonzero code into a RuntimeException carrying the
 * native message. They then decode the payload and free the buffer in a finally block. destroy
 * releases the handle once, and finalize calls it as a fallback.
 */
package de.selnenia.ewms.server.jni.cache;

import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;
import de.selnenia.ewms.server.cache.JavaVarValuesCache;
import de.selnenia.ewms.server.rasterizedvalues.IVarValuesCache;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedList;

import jnr.ffi.Pointer;

public class NativeVarValuesCache implements IVarValuesCache {
    private static final boolean DEBUG = false;

    private final Pointer pointer;
    private final NativeVarValuesCacheFactory.EosServerCacheLib lib;
    private final Raster raster;

    /**
     * Guards destroy so that the native cache is released at most once, even when destroy and
     * finalize both run; the other methods do not check it, so destroy has to be the last call.
     */
    private boolean alive = true;

    private final JavaVarValuesCache javaCache;

    NativeVarValuesCache(NativeVarValuesCacheFactory.EosServerCacheLib lib, Raster raster, boolean useCompression) {
        this.lib = lib;
        this.raster = raster;
        // The native side receives the raster's toMilli value and the compression flag; this
        // instance owns the returned pointer until destroy.
        this.pointer = lib.create_eos_values_cache(raster.toMilli(), useCompression);

        javaCache = null;
    }

    @Override
    public Raster getRaster() {
        return raster;
    }

    @Override
    public void push(VariableInstance varInstance, String varKey, IVarValuesCollection varValues) {
        if (javaCache != null) {
            javaCache.push(varInstance, varKey, varValues);
        }

        NativeVarValuesCacheFactory.ByteBuffer b = null;

        try {
            // Values are serialized to bytes here and decoded on the native side; the length is
            // passed separately because the native function receives a raw array.
            byte[] varValuesData = varValues.toByteArray();
            b = this.lib.push_eos_values(this.pointer, varInstance.getId(), varKey, varValuesData, varValuesData.length);
            byte errorCode = b.getErrorCode();
            // Only a positive code carries an error message to decode.
            if (errorCode > 0) {
                byte[] responseData = b.getData();
                handleRustException(errorCode, responseData);
            }
        } finally {
            // The buffer was allocated natively and must be returned with free_byte_buffer,
            // including when handleRustException has thrown.
            if (b != null) {
                this.lib.free_byte_buffer(b);
            }
        }
    }

    @Override
    public void resetValues(VariableInstance varInstance, String varKey, long newEndTs) {
        this.lib.reset_values(this.pointer, varInstance.getId(), varKey, newEndTs);
    }

    @Override
    public IVarValuesCollection get(VariableInstance varInstance, String varKey, long startTS, long endTS) {
        NativeVarValuesCacheFactory.ByteBuffer b = null;
        try {
            b = this.lib.get_eos_values(this.pointer, varInstance.getId(), varKey, startTS, endTS);

            byte errorCode = b.getErrorCode();
            // getData copies the bytes into a Java array, so the result stays readable after the
            // buffer is freed in finally.
            byte[] responseData = b.getData();

            handleRustException(errorCode, responseData);

            // On success the payload is the serialized collection, which
            // IVarValuesCollection.create decodes.
            IVarValuesCollection result = IVarValuesCollection.create(responseData);

            if (javaCache != null) {
                IVarValue[] nvalues = result.toArray();
                IVarValue[] jvalues = javaCache.get(varInstance, varKey, startTS, endTS).toArray();

                for (int i = 0; i < nvalues.length; i++) {
                    if (!nvalues[i].equals(jvalues[i])) {
                        throw new RuntimeException(String.format("Not equal values at pos %d. %s != %s",
                                i, nvalues[i], jvalues[i]));
                    }
                }
            }

            return result;
        } finally {
            if (b != null) {
                this.lib.free_byte_buffer(b);
            }
        }
    }

    @Override
    public long getLastValueTs() {
        return this.lib.get_last_value_ts(this.pointer);
    }

    @Override
    public Collection<String> getKeys(VariableInstance varInstance) {
        NativeVarValuesCacheFactory.ByteBuffer b = null;
        try {
            LinkedList<String> result = new LinkedList<>();

            b = this.lib.get_keys(this.pointer, varInstance.getId());

            byte errorCode = b.getErrorCode();
            byte[] responseData = b.getData();

            handleRustException(errorCode, responseData);

            byte[] data = b.getData();
            // The payload is a sequence of entries, each a 4-byte big-endian length followed by
            // that many UTF-8 bytes; for example 00 00 00 02 'a' 'b' yields the key "ab". Empty
            // data yields an empty list.
            ByteBuffer dataReader = ByteBuffer.wrap(data);
            while (dataReader.hasRemaining()) {
                int len = dataReader.getInt();
                byte[] strBuff = new byte[len];
                dataReader.get(strBuff);

                String str = new String(strBuff, StandardCharsets.UTF_8);

                result.add(str);
            }
            return result;
        } finally {
            if (b != null) {
                this.lib.free_byte_buffer(b);
            }
        }
    }

    @Override
    public void clearCache() {
        // The clear operations only forward the handle and argument; which entries they remove is
        // decided on the native side.
        this.lib.clear_cache(this.pointer);
    }

    @Override
    public void clearCacheForInstance(VariableInstance varInstance) {
        this.lib.clear_cache_for_instance(this.pointer, varInstance.getId());
    }

    @Override
    public void clearCacheToTimestamp(long toTimestamp) {
        this.lib.clear_cache_to_timestamp(this.pointer, toTimestamp);
    }

    @Override
    public void clearCacheFromTimestamp(long toTimestamp) {
        this.lib.clear_cache_from_timestamp(this.pointer, toTimestamp);
    }

    @Override
    public long getRAMSize() {
        return this.lib.get_ram_size(this.pointer);
    }

    @Override
    public long getHDDSize() {
        // No disk size is requested from the native side; zero is always reported.
        return 0;
    }

    @Override
    public void destroy() {
        if (this.alive) {
            // The native cache is freed before alive is cleared, and the cleared flag stops any
            // later call from freeing the same pointer again.
            this.lib.destroy_eos_values_cache(pointer);
            this.alive = false;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        this.destroy();
    }

    /**
     * Error payloads use the same layout as key entries: a 4-byte big-endian length, then the
     * UTF-8 message. Only the message reaches the thrown exception, not the code.
     */
    private static void handleRustException(int errorCode, byte[] data) throws RuntimeException {
        if (errorCode == 0) {
            return;
        }
        // Restore Java exception from error code and data
        ByteBuffer dataReader = ByteBuffer.wrap(data);
        int len = dataReader.getInt();
        byte[] strBuff = new byte[len];
        dataReader.get(strBuff);
        String str = new String(strBuff, StandardCharsets.UTF_8);

        throw new RuntimeException(str);
    }
}
