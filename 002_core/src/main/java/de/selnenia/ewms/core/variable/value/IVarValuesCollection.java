/*
 * Append-only collection of IVarValue items that packs them into a compact byte layout and can be
 * read back only after close(). The first add only remembers the value. From the second add on,
 * values go through IVarValuesOutputStream, which groups neighbours into clusters of either
 * differing values at a fixed time step or one repeated value. Each cluster is a type byte, a char
 * member count, the first value, a long time step when there are more members, and for Sequence
 * clusters one double per further member. close() flushes the pending cluster, toByteArray()
 * writes the item count into the 4-byte prefix, and iterator() decodes through
 * IVarValuesStreamIterator.
 */
package de.selnenia.ewms.core.variable.value;

import de.selnenia.ewms.core.time.Raster;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Iterator;
import java.util.function.IntFunction;

/**
 * size, firstValue and lastValue are kept beside the encoded bytes so that size(), iterating a
 * single added value and getLast() need no decoding.
 */
public class IVarValuesCollection implements Collection<IVarValue>, Closeable {

    /**
     * Decodes the layout written by IVarValuesOutputStream or toByteArray(), one value per next()
     * call, rebuilding cluster members from the cluster's first value.
     */
    private static final class IVarValuesStreamIterator implements Iterator<IVarValue> {

        private final ByteBuffer buffer;
        /**
         * size is the item count from the 4-byte prefix; index counts values returned so far and
         * is checked against it in hasNext().
         */
        private final int size;
        private int index = 0;

        /**
         * Decoding state of the current cluster; headerValue is null between clusters, which makes
         * next() read a new cluster header.
         */
        private ClusterType clusterType;
        private char clusterSize;

        private char clusterIndex;

        private Long timeDelta;
        private IVarValue headerValue;

        public IVarValuesStreamIterator(byte[] data) {
            this.buffer = ByteBuffer.wrap(data);
            size = this.buffer.getInt();
        }

        @Override
        public boolean hasNext() {
            // hasNext() throws IllegalStateException if nothing is left while index is below the
            // count, or if something is left although index equals it.
            boolean hasMore = buffer.hasRemaining() || clusterIndex < clusterSize;
            boolean isEnd = size == index;

            if (hasMore == isEnd) {
                throw new IllegalStateException("Something is wrong here. Expected and actual length are not the same!");
            }

            return hasMore;
        }

        @Override
        public IVarValue next() {
            // cluster header: type, value count, first value and (for more than one value) the time delta
            if (headerValue == null) {
                // The type byte indexes ClusterType.values(), so Sequence is stored as 0 and
                // Identical as 1.
                clusterType = ClusterType.values()[buffer.get()];
                clusterSize = buffer.getChar();
                clusterIndex = 0;
                headerValue = IVarValue.read(buffer);
                // A one-member cluster carries no time step, so reading it only for larger counts
                // keeps the read position aligned with the writer.
                if (clusterSize > 1) {
                    timeDelta = buffer.getLong();
                }
            }

            IVarValue val;
            if (clusterIndex == 0) {
                val = headerValue;
            } else {
                // Member k is the header value shifted by timeDelta * k; with a step of 60000 the
                // fourth member (k = 3) is shifted by 180000. Sequence members also read their own
                // double in write order, while Identical members reuse the header's value.
                switch (clusterType) {
                    case Sequence: {
                        double value = buffer.getDouble();
                        val = headerValue.copyWithTimeShift(value, timeDelta * clusterIndex);
                        break;
                    }
                    case Identical: {
                        val = headerValue.copyWithTimeShift(timeDelta * clusterIndex);
                        break;
                    }
                    default:
                        throw new IllegalArgumentException("Unsupported Cluster Type");
                }
            }

            clusterIndex++;
            // Clearing headerValue after the last member makes the next call read a fresh cluster
            // header.
            if (clusterIndex == clusterSize) {
                headerValue = null;
            }
            index++;
            return val;
        }
    }

    /**
     * Used when the collection holds one value that never went to the encoder; it yields that
     * value once and then reports no more.
     */
    private static class SingleValIterator implements Iterator<IVarValue> {

        private IVarValue value;

        public SingleValIterator(IVarValue value) {
            this.value = value;
        }

        @Override
        public boolean hasNext() {
            if (value != null) {
                return true;
            }
            return false;
        }

        @Override
        public IVarValue next() {
            try {
                return value;
            } finally {
                value = null;
            }
        }
    }

    private static class EmptyIterator implements Iterator<IVarValue> {

        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public IVarValue next() {
            return null;
        }
    }

    /**
     * Encoder fed by add(): it builds one cluster at a time in its own 65536-byte buffer and
     * copies each finished cluster into the inherited byte array behind the 4-byte count prefix.
     */
    private static class IVarValuesOutputStream extends ByteArrayOutputStream {

        private final ByteBuffer buffer = ByteBuffer.allocate(256 * 256);

        private ClusterType clusterType = ClusterType.Sequence;
        private char counter = 0;
        private Long timeDelta;
        private IVarValue lastValue;

        public IVarValuesOutputStream() {
            this(0);
        }


        /**
         * The prefix holds the given count; add() passes 0 and toByteArray() later overwrites it,
         * while create(value, count, timeDelta) passes the real count.
         */
        public IVarValuesOutputStream(int size) {
            ByteBuffer sizeHeader = ByteBuffer.allocate(4);
            sizeHeader.putInt(size);
            write(sizeHeader.array(), 0, 4);
        }

        /**
         * Copies the buffered cluster out and resets type, counter and step so the next value
         * starts a new Sequence cluster; with an empty buffer nothing is written.
         */
        private void pushClusterToOutputStream() {
            if (buffer.position() == 0) return;
            write(buffer.array(), 0, buffer.position());
            buffer.position(0);
            clusterType = ClusterType.Sequence;
            counter = 0;
            timeDelta = null;
        }

        /**
         * Starts a cluster at position 0: type byte at offset 0, member count at offset 1 (1 after
         * ++counter from the reset 0), then the value. Later writes update the count in place at
         * offset 1.
         */
        private void writeDefaultHeader(IVarValue val) {
            buffer.put((byte) clusterType.ordinal());
            buffer.putChar(++counter);
            IVarValue.write(buffer, val);
        }

        /**
         * A cluster's step is fixed by its first two members, and a value whose metadata does not
         * match lastValue under that step ends the cluster. An equal value extends an Identical
         * cluster or turns a one-member cluster Identical. A differing value ends an Identical
         * cluster or appends a double to a Sequence cluster.
         */
        private void writeValue(IVarValue val) {
            // On the very first call lastValue is set to val so the comparisons have a value; the
            // buffer is empty then, so only the header branch runs.
            if (lastValue == null) {
                lastValue = val;
            }

            // The count is a char, so a cluster holding 0xffff members is flushed before another
            // is added.
            if (counter == 0xffff) {
                pushClusterToOutputStream();
            }

            if (buffer.position() == 0) {
                writeDefaultHeader(val);
            } else {
                if (timeDelta == null) {
                    // Example: the cluster's first value ends at 1000 and the next at 1900, so the
                    // step is 900 for the rest of this cluster.
                    timeDelta = val.getEndTimestamp() - lastValue.getEndTimestamp();
                }

                boolean metadataEqual = lastValue.metadataEqualWithTimeOffet(val, timeDelta);

                if (metadataEqual) {
                    boolean valueEqual = lastValue.equalValue(val);
                    if (valueEqual) {
                        if (clusterType == ClusterType.Identical) {
                            // An Identical cluster grows by its count alone; no bytes are
                            // appended.
                            buffer.putChar(1, ++counter);
                        } else {
                            // At one member the buffer ends right after the first value, so the
                            // type byte can be swapped and the step appended exactly where the
                            // reader expects it.
                            if (counter == 1) {
                                // turn the single-value cluster into an identical-value cluster
                                buffer.put(0, (byte) ClusterType.Identical.ordinal());
                                buffer.putChar(1, ++counter);
                                buffer.putLong(timeDelta);
                                clusterType = ClusterType.Identical;
                            } else {
                                // A Sequence cluster with doubles already written cannot change
                                // type, so an equal value starts a new cluster, which the next
                                // equal value can turn Identical.
                                pushClusterToOutputStream();
                                writeDefaultHeader(val);
                            }
                        }
                    } else {
                        if (clusterType == ClusterType.Identical) {
                            pushClusterToOutputStream();
                            writeDefaultHeader(val);
                        } else {
                            if (buffer.position() < buffer.capacity() - 8) {
                                // The second member of a Sequence cluster first writes the step
                                // that follows the header value, then its double; later members
                                // add only a double.
                                if (counter == 1) {
                                    buffer.putLong(timeDelta);
                                }
                                buffer.putChar(1, ++counter);
                                buffer.putDouble(val.getValue());
                            } else {
                                // Near the end of the 65536-byte buffer the cluster is flushed and
                                // val starts a new one.
                                pushClusterToOutputStream();
                                writeDefaultHeader(val);
                            }
                        }
                    }
                } else {
                    pushClusterToOutputStream();
                    writeDefaultHeader(val);
                }
            }

            // lastValue always holds the previously written value, so each comparison is between
            // neighbours, not against the cluster's first value.
            lastValue = val;
        }
    }

    // Sequence: equidistant values with differing values; Identical: equidistant values with the same value
    private enum ClusterType {
        /**
         * The ordinals are written as the cluster type byte, so reordering or inserting constants
         * changes the stored format.
         */
        Sequence, Identical
    }

    /**
     * size counts every added value; data caches the encoded bytes once built or supplied.
     */
    private int size = 0;
    private byte[] data;

    /**
     * firstValue is non-null only while one value has been added, or after create(value, count,
     * timeDelta); lastValue is the latest added value or is filled by getLast().
     */
    private IVarValue firstValue;
    private IVarValue lastValue;

    private final IVarValueValidator validator;
    /**
     * outputStream exists from the second add until toByteArray() takes its bytes;
     * outputStreamClosed separates the writing phase (add) from the reading phase (iterator,
     * toArray, toByteArray).
     */
    private IVarValuesOutputStream outputStream;
    private boolean outputStreamClosed = false;

    public IVarValuesCollection() {
        this(null);
    }

    public IVarValuesCollection(IVarValueValidator validator) {
        this.validator = validator;
    }

    /**
     * Wraps encoded bytes without decoding them; only the count prefix is read. close() in the
     * try-with-resources returns at once because the flag is already set, and firstValue stays
     * null, so even one value is decoded through the stream iterator.
     */
    public static IVarValuesCollection create(byte[] data) {
        try (IVarValuesCollection collection = new IVarValuesCollection()) {
            collection.data = data;
            collection.outputStreamClosed = true;

            ByteBuffer buffer = ByteBuffer.wrap(data, 0, 4);
            collection.size = buffer.getInt();
            return collection;
        }
    }

    /**
     * The try-with-resources closes the collection before returning it, so the caller gets a
     * readable collection with its last cluster flushed.
     */
    public static IVarValuesCollection create(IVarValue... values) {
        try (IVarValuesCollection collection = new IVarValuesCollection()) {
            for (IVarValue val : values) {
                collection.add(val);
            }
            return collection;
        }
    }

    public static <T extends IVarValue> IVarValuesCollection create(Collection<T> values) {
        try (IVarValuesCollection collection = new IVarValuesCollection()) {
            for (IVarValue val : values) {
                collection.add(val);
            }
            return collection;
        }
    }

    /**
     * Writes count copies of value spaced timeDelta apart as Identical clusters of at most 0xffff
     * members, bypassing add(). Example: count 70000 gives a cluster of 65535 starting at value
     * and one of 4465 starting at value shifted by 65535 * timeDelta.
     */
    public static IVarValuesCollection create(IVarValue value, int count, long timeDelta) {
        try (IVarValuesCollection collection = new IVarValuesCollection()) {
            collection.size = count;
            collection.outputStream = new IVarValuesOutputStream(count);

            try {
                // The 128-byte buffer holds one cluster header: type, count, encoded first value
                // and step.
                final ByteBuffer buffer = ByteBuffer.allocate(128);
                for (int i = 0; i < count; ) {
                    IVarValue firstValue = value;
                    if (i != 0) {
                        firstValue = value.copyWithTimeShift(timeDelta * i);
                    }
                    int items = Math.min(count - i, 0xffff);

                    buffer.put((byte) ClusterType.Identical.ordinal());
                    buffer.putChar((char) items);
                    IVarValue.write(buffer, firstValue);
                    if (items > 1) {
                        buffer.putLong(timeDelta);
                    }
                    collection.outputStream.write(buffer.array(), 0, buffer.position());
                    buffer.position(0);

                    i += items;
                }
                // Setting data makes toByteArray() return these bytes unchanged; their count
                // prefix came from the IVarValuesOutputStream(count) constructor.
                collection.data = collection.outputStream.toByteArray();
                collection.outputStream.close();
                collection.outputStream = null;
                collection.outputStreamClosed = true;
            } catch (IOException e) {
                e.printStackTrace();
            }

            collection.firstValue = value;
            collection.lastValue = value.copyWithTimeShift(timeDelta * (count - 1));
            return collection;
        }
    }

    /**
     * Needs fromTs before toTs with both on raster boundaries, else IllegalArgumentException. The
     * first NaN lies raster.toMilli() after fromTs and the last at toTs: a step of 900000 from 0
     * to 3600000 gives 4 values at 900000, 1800000, 2700000 and 3600000.
     */
    public static IVarValuesCollection createNaN(long fromTs, long toTs, Raster raster) {
        if (fromTs < toTs && raster.getRasterEnd(fromTs) == fromTs && raster.getRasterEnd(toTs) == toTs) {
            IVarValue firstNaN = VarValue.nan(fromTs + raster.toMilli());
            int items = (int) ((toTs - fromTs) / raster.toMilli());
            return create(firstNaN, items, raster.toMilli());
        }
        throw new IllegalArgumentException();
    }

    @Override
    public Iterator<IVarValue> iterator() {
        // Until close() the last cluster may still sit in the encoder's buffer, so reading is
        // refused.
        if (!outputStreamClosed) {
            throw new IllegalStateException("Collection not closed!");
        }

        switch (size) {
            case 0:
                return new EmptyIterator();
            // A single value kept by add() is returned directly; a one-item collection without
            // firstValue, such as one built from bytes, falls through to decoding.
            case 1:
                if (firstValue != null) {
                    return new SingleValIterator(firstValue);
                }
            default:
                return new IVarValuesStreamIterator(toByteArray());
        }
    }

    /**
     * Decodes from the start on each call; null when empty.
     */
    public IVarValue getFirst() {
        if (isEmpty()) return null;
        return iterator().next();
    }

    /**
     * Without a cached value the whole collection is decoded once and its final element cached.
     */
    public IVarValue getLast() {
        if (lastValue != null) return lastValue;
        for (IVarValue val : this) {
            lastValue = val;
        }
        return lastValue;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        if (size == 0) return true;
        return false;
    }

    /**
     * Builds the bytes on the first call and caches them: for size 0 a 4-byte zero count, for size
     * 1 a Sequence cluster with one member and no step, otherwise the encoder's bytes with the
     * real count written into the prefix.
     */
    public byte[] toByteArray() {
        if (!outputStreamClosed) {
            throw new IllegalStateException("Stream is not fully written");
        }
        if (data != null) return data;

        switch (size) {
            case 0: {
                data = new byte[4];
                break;
            }
            case 1: {
                data = new byte[8 + firstValue.getType().getBytes()];
                ByteBuffer buffer = ByteBuffer.wrap(data);
                buffer.putInt(1);
                buffer.put((byte) ClusterType.Sequence.ordinal());
                buffer.putChar((char) 1);
                IVarValue.write(buffer, firstValue);
                break;
            }
            default: {
                data = outputStream.toByteArray();
                ByteBuffer.wrap(data, 0, 4).putInt(size);
                outputStream = null;
            }
        }

        return data;
    }

    @Override
    public boolean contains(Object o) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean add(IVarValue e) {
        if (outputStreamClosed) {
            throw new IllegalStateException("IVarValues output stream is already closed!");
        }
        // The validator's result replaces e, so firstValue, the encoder and lastValue all hold the
        // validated value.
        if (validator != null) {
            e = validator.validate(e);
        }
        // The second add creates the encoder, writes the remembered first value and, by falling
        // through, the new one, then clears firstValue so iterator() decodes the stream.
        switch (size) {
            case 0: {
                firstValue = e;
                break;
            }
            case 1: {
                outputStream = new IVarValuesOutputStream();
                outputStream.writeValue(firstValue);
            }
            default: {
                outputStream.writeValue(e);
                firstValue = null;
            }
        }
        size++;
        lastValue = e;
        return true;
    }

    @Override
    public IVarValue[] toArray() {
        if (!outputStreamClosed) {
            throw new IllegalStateException();
        }

        IVarValue[] array = new IVarValue[size];
        int i = 0;
        for (IVarValue val : this) {
            array[i++] = val;
        }

        return array;
    }

    @Override
    public <U> U[] toArray(U[] a) {
        return (U[]) toArray();
    }

    @Override
    public <U> U[] toArray(IntFunction<U[]> a) {
        // The array is sized by size; iterating throws if the collection is not yet closed.
        Object[] array = a.apply(size);
        int i = 0;
        for (IVarValue val : this) {
            array[i++] = val;
        }

        return (U[]) array;
    }

    @Override
    public boolean remove(Object o) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(Collection<? extends IVarValue> c) {
        // Each element goes through add(), so the closed check and validation apply to every one.
        for (IVarValue v : c) {
            add(v);
        }
        return true;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        if (isEmpty()) return "[]";

        StringBuilder b = new StringBuilder();
        b.append('[');
        // At most 12 values are printed before " ...]" is appended.
        int i = 0;
        for (IVarValue val : this) {
            b.append(String.valueOf(val));
            if (i > 10) {
                return b.append(" ...]").toString();
            }
            if (++i == size) {
                return b.append(']').toString();
            }
            b.append(", ");
        }

        return b.toString();
    }

    @Override
    public void close() {
        // The body runs once; the flag is set before flushing, so a failing flush still leaves the
        // collection closed for writing.
        if (outputStreamClosed) return;
        outputStreamClosed = true;

        if (outputStream != null) {
            try {
                outputStream.pushClusterToOutputStream();
            } finally {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                outputStreamClosed = true;
            }
        }
    }

    /**
     * Elements of both collections are cast to IStoredVarValue. If master is null or empty the
     * slave is copied, and an empty or null slave makes the master be copied. The merged
     * collection is closed by the try-with-resources before it is returned.
     */
    public static IVarValuesCollection mergeStoredVarValues(IVarValuesCollection master, IVarValuesCollection slave) {
        try (IVarValuesCollection merged = new IVarValuesCollection()) {
            if (master == null || master.isEmpty()) {
                merged.addAll(slave);
                return merged;
            }

            if (slave == null || slave.isEmpty()) {
                merged.addAll(master);
                return merged;
            }

            Iterator<IVarValue> masterIterator = master.iterator();
            Iterator<IVarValue> slaveIterator = slave.iterator();

            // master values take precedence; slave values overlapping a master value are skipped
            IStoredVarValue masterValue = (IStoredVarValue) masterIterator.next();
            IStoredVarValue slaveValue = (IStoredVarValue) slaveIterator.next();

            // Example: master [10,20); slave [0,10), [5,15), [15,25), [25,30). [0,10) ends by 10
            // and is added; [5,15) reaches into the master, so the inner loop skips it and [15,25)
            // and stops at [25,30). Then [10,20) is added, and the slave tail adds [25,30) since
            // 20 <= 25.
            IStoredVarValue prevValue = null;
            while (masterValue != null && slaveValue != null) {
                if (slaveValue.getEndTimestamp() <= masterValue.getStartTimestamp()) {
                    if (prevValue == null || prevValue.getEndTimestamp() <= slaveValue.getStartTimestamp()) {
                        merged.add(slaveValue);
                        prevValue = slaveValue;
                    }
                    if (slaveIterator.hasNext()) {
                        slaveValue = (IStoredVarValue) slaveIterator.next();
                    } else {
                        slaveValue = null;
                    }
                } else {
                    // Slave values starting before the master value ends are dropped whole,
                    // including any part lying before the master's start.
                    while (slaveValue != null && slaveValue.getStartTimestamp() < masterValue.getEndTimestamp()) {
                        if (slaveIterator.hasNext()) {
                            slaveValue = (IStoredVarValue) slaveIterator.next();
                        } else {
                            slaveValue = null;
                        }
                    }

                    if (prevValue == null || prevValue.getEndTimestamp() <= masterValue.getStartTimestamp()) {
                        merged.add(masterValue);
                        prevValue = masterValue;
                    }

                    if (masterIterator.hasNext()) {
                        masterValue = (IStoredVarValue) masterIterator.next();
                    } else {
                        masterValue = null;
                    }
                }
            }

            // The first pass of the loop above always adds a value because prevValue starts null,
            // so prevValue is set by the time these tail loops run.
            while (masterValue != null) {
                if (prevValue.getEndTimestamp() <= masterValue.getStartTimestamp()) {
                    merged.add(masterValue);
                    prevValue = masterValue;
                }
                if (masterIterator.hasNext()) {
                    masterValue = (IStoredVarValue) masterIterator.next();
                } else {
                    masterValue = null;
                }
            }

            while (slaveValue != null) {
                if (prevValue.getEndTimestamp() <= slaveValue.getStartTimestamp()) {
                    merged.add(slaveValue);
                    prevValue = slaveValue;
                }
                if (slaveIterator.hasNext()) {
                    slaveValue = (IStoredVarValue) slaveIterator.next();
                } else {
                    slaveValue = null;
                }
            }
            return merged;
        }
    }
}
