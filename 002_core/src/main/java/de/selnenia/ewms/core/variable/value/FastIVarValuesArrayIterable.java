/*
 * Walks several IVarValuesCollections in lockstep. Each step yields an array holding the next
 * element of every non-null collection, and null collections keep a null slot. Iteration stops
 * after as many steps as the smallest non-null collection has elements.
 */
package de.selnenia.ewms.core.variable.value;

import java.util.Iterator;

public class FastIVarValuesArrayIterable implements Iterable<IVarValue[]> {

    private final IVarValuesCollection[] array;
    private final int minSize;

    private final class IVarValuesCollectionArrayIterator implements Iterator<IVarValue[]> {

        private final Iterator<IVarValue>[] iterators;
        private final Iterator<IVarValue> firstAvailableIterator;
        /**
         * One array is reused and overwritten by every next call, so a caller that keeps a row
         * past the current step must copy it.
         */
        private final IVarValue[] next;
        private int pos = 0;

        public IVarValuesCollectionArrayIterator() {
            this.next = new IVarValue[FastIVarValuesArrayIterable.this.array.length];
            iterators = new Iterator[FastIVarValuesArrayIterable.this.array.length];
            Iterator<IVarValue> firstIterator = null;
            for(int i=0; i<FastIVarValuesArrayIterable.this.array.length; ++i) {
                if(FastIVarValuesArrayIterable.this.array[i]!=null) {
                    iterators[i] = FastIVarValuesArrayIterable.this.array[i].iterator();
                    if(firstIterator==null) firstIterator = iterators[i];
                }
            }
            firstAvailableIterator = firstIterator;
        }

        @Override
        public boolean hasNext() {
            // Only the first non-null iterator is asked for more elements; the minSize bound keeps
            // the other iterators from being read past their end.
            if (pos<FastIVarValuesArrayIterable.this.minSize && firstAvailableIterator != null && firstAvailableIterator.hasNext())
                return true;
            else
                return false;
        }

        @Override
        public IVarValue[] next() {
            for (int i=0; i<FastIVarValuesArrayIterable.this.array.length; ++i) {
                if(iterators[i]!=null)
                    next[i] = iterators[i].next();
            }
            ++pos;
            return next;
        }
    }

    public FastIVarValuesArrayIterable(IVarValuesCollection... array) {
        // An empty argument array throws IllegalArgumentException, and an array of only nulls
        // throws IllegalStateException below. Example: sizes 5, null and 3 give a minSize of 3.
        if(array.length==0) throw new IllegalArgumentException();
        Integer size = null;

        for(IVarValuesCollection c : array) {
            if(c!=null)
                size = size==null ? c.size() : Integer.min(size, c.size());
        }
        if(size==null) throw new IllegalStateException("No min size");
        this.minSize = size;
        this.array = array;
    }

    @Override
    public Iterator<IVarValue[]> iterator() {
        return new IVarValuesCollectionArrayIterator();
    }


}
