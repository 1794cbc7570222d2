package de.selnenia.ewms.core.time;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Table-based implementation of a collection of time intervals with values that contain texts.
 * The collection holds {@link #size()} time intervals with a from and a to timestamp as well as
 * a pointer to the beginning of the value in a byte array. Another array stores the length of
 * the encoded value at the start position.<br>
 * A null value can be determined by a length equal to -1.
 */
public final class TimeIntervalStringValueCollection implements Collection<TimeIntervalStringValue> {
    /**
     * Inner (non-static) class so it reads the enclosing arrays directly; it sees the arrays as
     * they are at each call, so adding while iterating mixes old and new state.
     */
    @SuppressWarnings("PMD.MissingStaticMethodInNonInstantiatableClass")
    private final class TimeIntervalStringValueIterator implements Iterator<TimeIntervalStringValue> {
        private int index = 0;

        @Override
        public boolean hasNext() {
            return index < size;
        }

        @Override
        public TimeIntervalStringValue next() {
            // Equality is enough as index only grows by one and never passes size through this
            // method.
            if (index == size) {
                throw new NoSuchElementException();
            }

            final long itemFromTs = fromTs[index];
            final long itemToTs = toTs[index];
            final int itemStartPosition = startPosition[index];
            final int itemByteLength = textByteLength[index];
            // Both null (-1) and empty strings (0) come back as null, so an empty text does not
            // survive a round trip.
            final String text = itemByteLength > 0
                    ? new String(textDataArray, itemStartPosition, itemByteLength, StandardCharsets.UTF_8)
                    : null;

            // Advance only after the entry was read, so a failed decode leaves the iterator on the
            // same entry.
            index++;

            return new TimeIntervalStringValue(itemFromTs, itemToTs, text);
        }
    }

    /**
     * Default start capacity.
     */
    @SuppressWarnings("PMD.ProtectedFieldInFinalClass")
    private static final int DEFAULT_CAPACITY = 10;

    /**
     * Array with all valid epoch ms points in time of interval starts.
     */
    private long[] fromTs = new long[0];
    /**
     * Array with all valid epoch ms points in time of interval ends.
     */
    private long[] toTs = new long[0];
    /**
     * Array with position pointers to the beginning of value in
     * {@link #textDataArray} for every text value.<br>
     * Length of each value is saved in {@link #textByteLength}
     */
    private int[] startPosition = new int[0];
    /**
     * Array with the byte length of every text value in
     * {@link #textDataArray}, -1 for null values.
     */
    private int[] textByteLength = new int[0];
    /**
     * Array containing the text data in bytes that can be decoded using
     * UTF-8 to make actual strings.
     */
    private byte[] textDataArray = new byte[0];
    /**
     * Actually used size of collection.
     */
    private int size = 0;

    /**
     * Gets the currently saved number of time intervals.
     *
     * @return the size
     */
    @Override
    public int size() {
        return size;
    }

    /**
     * Is the collection empty at the moment or not?
     *
     * @return true, if is empty
     */
    @Override
    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * Checks if the given object is contained in this collection.
     * Currently always returns false.
     *
     * @param o an object to check.
     *
     * @return false, always
     */
    @Override
    public boolean contains(final Object o) {
        return false;
    }

    /**
     * Iterates over the stored intervals.<br>
     * Never returns null.
     */
    @Override
    public Iterator<TimeIntervalStringValue> iterator() {
        return new TimeIntervalStringValueIterator();
    }

    /**
     * Gets all entries in this collection as an array containing {@link #size() size} length.
     * <br>
     * Never returns null.
     */
    @Override
    public TimeIntervalStringValue[] toArray() {
        final TimeIntervalStringValue[] result = new TimeIntervalStringValue[size];
        // Filled through the iterator, so each element is a freshly built value object decoded
        // from the byte array.
        int i = 0;

        for (final TimeIntervalStringValue v : this) {
            result[i++] = v;
        }

        new ArrayList<>();

        return result;
    }

    /**
     * Gets the content of the collection as a new array of {@link #size()} length with the
     * runtime type of the given array.<br>
     * Never returns null.
     *
     * @param a the array whose runtime type is used for the result.
     */
    @Override
    public <T> T[] toArray(final T[] a) {
        // Copies the freshly built array into one of the caller's runtime type; the given array is
        // only used for its class and is never filled, even when large enough.
        return Arrays.copyOf(toArray(), size, (Class<? extends T[]>)a.getClass());
    }

    /**
     * Adds a time interval value to the collection. Does not permit null input values for an interval
     * .<br>
     * Values are always appended at the end, given sortedness isn't tracked.
     *
     * @param e the new interval to add.
     *
     * @return true, always.
     */
    @Override
    public boolean add(final TimeIntervalStringValue e) {
        // Null entries are rejected because a null value is encoded through textByteLength, not by
        // a missing entry.
        if (e == null) {
            throw new IllegalArgumentException();
        }
        // The four per-entry arrays always share one length, so checking fromTs alone decides
        // growth for all of them.
        if (size == fromTs.length) {
            /* Calculate a proper safe new size for the array. */
            final int newSize;
            // Sizes below ten jump straight to ten; at exactly ten the capacity doubles to 20, and
            // beyond that it grows by 30%, e.g. 20 becomes 26.
            if (size < DEFAULT_CAPACITY) {
                newSize = DEFAULT_CAPACITY;
            } else if (size == DEFAULT_CAPACITY) {
                newSize = DEFAULT_CAPACITY * 2;
            } else {
                // Needs size of at least 4 to grow at all; this branch is only reached with size
                // above DEFAULT_CAPACITY, where the growth is at least 3.
                newSize = (int)(size * 1.3); // NOSONAR
            }

            /* Resize every the arrays used for saving timestamps and pointer alike. */
            fromTs = Arrays.copyOf(fromTs, newSize);
            toTs = Arrays.copyOf(toTs, newSize);
            startPosition = Arrays.copyOf(startPosition, newSize);
            textByteLength = Arrays.copyOf(textByteLength, newSize);
        }

        // Encoded once here, so the byte length is known before deciding whether the data array
        // must grow.
        final byte[] textBytes = e.getValue() == null
                ? null
                : e.getValue().getBytes(StandardCharsets.UTF_8);
        /* How much space is currently left in the data array? */
        final int freeBytesLeft = textDataArray.length - (size != 0
                ? (startPosition[size - 1] + Math.max(0, textByteLength[size - 1]))
                : 0);

        // Texts are packed back to back, so the used end is the last entry's start plus its
        // length; a -1 length for a null entry counts as zero.
        if (textBytes != null && textBytes.length > freeBytesLeft) {
            // Grows by 30% but at least enough for the new text, e.g. length 10 plus a 20-byte
            // text gives 30, not 13.
            final int newSize = Math.max((int)(textDataArray.length * 1.3), (textDataArray.length + textBytes.length));

            /* Grow the text data array so the new text fits. */
            textDataArray = Arrays.copyOf(textDataArray, newSize);
        }

        // The new text starts right where the previous entry ended; it must be read before the new
        // entry is written at index size.
        final int startPosition = size == 0 ? 0 : (this.startPosition[size - 1] + Math.max(0, textByteLength[size - 1]));

        fromTs[size] = e.getFromTs();
        toTs[size] = e.getToTs();
        this.startPosition[size] = startPosition;
        // -1 marks a null value, keeping it apart from a stored empty text of length 0.
        textByteLength[size] = textBytes != null
                ? textBytes.length
                : -1;

        if (textBytes != null) {
            for (int i = 0; i < textBytes.length; i++) {
                textDataArray[startPosition + i] = textBytes[i];
            }
        }

        // Incremented last so that the offsets computed above still refer to the previous entry.
        size++;

        return true;
    }

    /**
     * Unsupported method.
     */
    @Override
    public boolean remove(final Object o) {
        throw new UnsupportedOperationException();
    }

    /**
     * Unsupported method.
     */
    @Override
    public boolean containsAll(final Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    /**
     * Adds all contained time intervals to the end of the own list.
     *
     * @param c Collection of time intervals to add.
     */
    @Override
    public boolean addAll(final Collection<? extends TimeIntervalStringValue> c) {
        // Each element goes through add, so a null element throws midway and leaves the earlier
        // ones added.
        for (final TimeIntervalStringValue v : c) {
            add(v);
        }

        return true;
    }

    /**
     * Unsupported method.
     */
    @Override
    public boolean removeAll(final Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    /**
     * Unsupported method.
     */
    @Override
    public boolean retainAll(final Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    /**
     * Clears the collection by resetting all internal data sets and the size record to zero.
     */
    @Override
    public void clear() {
        // Fresh empty arrays rather than shared ones, so arrays handed out by the raw getters are
        // not reset.
        fromTs = new long[0];
        toTs = new long[0];
        startPosition = new int[0];
        textByteLength = new int[0];
        textDataArray = new byte[0];
        size = 0;
    }

    /**
     * Gets raw access to all date-like from points in time.
     * The length of the returned array is not always accurate, so
     * use {@link #size} to obtain the right usable length.
     *
     * @return from time-stamps.
     */
    public long[] getFromTs() {
        // Returns the live internal array; writes to it change this collection and it is replaced
        // whenever the collection grows.
        return fromTs;
    }

    /**
     * Sets raw access to all date-like from timestamps.
     *
     * @param fromTs from points in time.
     */
    public void setFromTs(final long[] fromTs) {
        // No length or consistency check against the other arrays and size; the caller keeps them
        // in step.
        this.fromTs = fromTs;
    }

    /**
     * Gets raw access to all date-like to points in time.
     * The length of the returned array is not always accurate, so
     * use {@link #size} to obtain the right usable length.
     *
     * @return to time-stamps.
     */
    public long[] getToTs() {
        return toTs;
    }

    /**
     * Sets raw access to all date-like to points in time.
     *
     * @param toTs to points in time.
     */
    public void setToTs(final long[] toTs) {
        this.toTs = toTs;
    }

    /**
     * Gets raw access to all start positions in the byte arrays of {@link #textDataArray}.<br>
     * The length of the returned array is not always accurate, so use {@link #size} to obtain
     * the right usable length.
     *
     * @return the start positions in the byte data arrays.
     */
    public int[] getStartPosition() {
        return startPosition;
    }

    /**
     * Sets raw access to all start positions in the byte arrays of {@link #textDataArray}.
     *
     * @param startPosition the start position values of the string data in their byte arrays.
     */
    public void setStartPosition(final int[] startPosition) {
        this.startPosition = startPosition;
    }

    /**
     * Gets raw access to all actual byte lengths of the used data started in {@link #textDataArray}.
     * The length of the returned array is not always accurate, so use {@link #size} to obtain
     * the right usable length.
     *
     * @return the actual length in the {@link #textDataArray}.
     */
    public int[] getTextByteLength() {
        return textByteLength;
    }

    /**
     * Sets raw access to all lengths of the used character data in the data array.
     *
     * @param textByteLength the actual length of the byte data in the array.
     */
    public void setTextByteLength(final int[] textByteLength) {
        this.textByteLength = textByteLength;
    }

    /**
     * Gets raw access to all character data in bytes of all UTF-8 strings stored.<br>
     * Use {@link #startPosition} and {@link #textByteLength} to derive a string
     * like follows:<p>
     *
     * {@code
     * String s = new String(textDataArray, startPosition[x], textByteLength[x], StandardCharsets.UTF_8);
     * }
     *
     * @return raw string data in UTF-8 charset encoded bytes.
     */
    public byte[] getTextDataArray() {
        return textDataArray;
    }

    /**
     * Sets raw access to all character data in bytes of all UTF-8 strings stored.
     *
     * @param textDataArray raw string data in UTF-8 charset encoded bytes.
     */
    public void setTextDataArray(final byte[] textDataArray) {
        this.textDataArray = textDataArray;
    }

    /**
     * Creates a collection directly from the given raw data without checks.
     *
     * @param size            number of used entries.
     * @param fromTs          time-from values.
     * @param toTs            time-to values.
     * @param startPositions  pointers to where to start reading the {@code textDataArray} from.
     * @param textByteLength  actual lengths of characters to read.
     * @param textDataArray   all byte-encoded text data appended.
     */
    public static TimeIntervalStringValueCollection of(final int size, final long[] fromTs, final long[] toTs,
            final int[] startPositions, final int[] textByteLength, final byte[] textDataArray) {
        // Takes the given arrays without copying, so the caller and the collection share them
        // afterwards.
        final TimeIntervalStringValueCollection collection = new TimeIntervalStringValueCollection();

        collection.fromTs = fromTs;
        collection.toTs = toTs;
        collection.startPosition = startPositions;
        collection.textByteLength = textByteLength;
        collection.textDataArray = textDataArray;
        collection.size = size;

        return collection;
    }
}
