/*
 * Stores values in an array of singly linked chains, with each chain chosen by indexFor. get,
 * containsKey, put and remove all find a chain this way and walk it, comparing keys with ==. put
 * adds a new key at the head of its chain and doubles the table once size passes the threshold,
 * while remove unlinks in place and never shrinks the table.
 */
package com.tibco.pvm.im.rt.xm.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Hash map keyed by primitive int, so keys are never boxed. values() and entrySet() return
 * snapshots: changing the map while iterating them is allowed and does not show in them.
 * Not synchronized.
 */
public class IntHashMap<V> implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final int DEFAULT_CAPACITY = 16;
    private static final float LOAD_FACTOR = 0.75f;

    private Entry<V>[] table;
    private int size;
    private int threshold;

    @SuppressWarnings("unchecked")
    public IntHashMap() {
        table = new Entry[DEFAULT_CAPACITY];
        // With capacity 16 and load factor 0.75 the threshold is 12, so adding the 13th distinct
        // key triggers the first resize, to 32 slots and threshold 24.
        threshold = (int) (DEFAULT_CAPACITY * LOAD_FACTOR);
    }

    /**
     * The table length is a power of two; the high bits are folded in before masking.
     */
    private static int indexFor(int key, int length) {
        // Example with length 16: key 65537 (0x10001) gives 0x10001 ^ 0x1 = 0x10000, which masks
        // to index 0, while without the fold it would share index 1 with key 1. The unsigned shift
        // and the mask keep negative keys in range too.
        return (key ^ (key >>> 16)) & (length - 1);
    }

    public int size() {
        return size;
    }

    public boolean containsKey(int key) {
        return getEntry(key) != null;
    }

    public V get(int key) {
        Entry<V> e = getEntry(key);
        // A null result means either no entry or a stored null value; containsKey tells the two
        // apart.
        return e == null ? null : e.value;
    }

    private Entry<V> getEntry(int key) {
        for (Entry<V> e = table[indexFor(key, table.length)]; e != null; e = e.next) {
            if (e.key == key)
                return e;
        }
        return null;
    }

    /**
     * Returns the previous value of the key, or null if it had none.
     */
    public V put(int key, V value) {
        int index = indexFor(key, table.length);
        for (Entry<V> e = table[index]; e != null; e = e.next) {
            if (e.key == key) {
                V old = e.value;
                e.value = value;
                return old;
            }
        }
        table[index] = new Entry<V>(key, value, table[index]);
        // size is raised before the check, so the resize runs when size moves from threshold to
        // threshold + 1, and it re-links the entry just added as well.
        if (++size > threshold)
            resize();
        return null;
    }

    @SuppressWarnings("unchecked")
    private void resize() {
        Entry<V>[] oldTable = table;
        Entry<V>[] newTable = new Entry[oldTable.length * 2];
        // Each entry is re-indexed against the doubled length and pushed onto the head of its new
        // chain, so entries that stay together come out in reverse order; Entry objects are moved,
        // not copied.
        for (Entry<V> head : oldTable) {
            Entry<V> e = head;
            while (e != null) {
                Entry<V> next = e.next;
                int index = indexFor(e.key, newTable.length);
                e.next = newTable[index];
                newTable[index] = e;
                e = next;
            }
        }
        table = newTable;
        threshold = (int) (newTable.length * LOAD_FACTOR);
    }

    /**
     * Returns the removed value, or null if the key was absent.
     */
    public V remove(int key) {
        int index = indexFor(key, table.length);
        Entry<V> prev = null;
        for (Entry<V> e = table[index]; e != null; prev = e, e = e.next) {
            if (e.key == key) {
                if (prev == null)
                    table[index] = e.next;
                else
                    prev.next = e.next;
                size--;
                return e.value;
            }
        }
        return null;
    }

    public void clear() {
        // Empties every slot but keeps the current table length, so a map that once grew stays
        // large.
        for (int i = 0; i < table.length; i++)
            table[i] = null;
        size = 0;
    }

    public Collection<V> values() {
        List<V> values = new ArrayList<V>(size);
        for (Entry<V> head : table) {
            for (Entry<V> e = head; e != null; e = e.next)
                values.add(e.value);
        }
        return values;
    }

    public Set<Entry<V>> entrySet() {
        // The set holds the map's own Entry objects, so a later put on an existing key changes the
        // value seen through them, while keys added or removed later do not show.
        Set<Entry<V>> entries = new LinkedHashSet<Entry<V>>(size * 2);
        for (Entry<V> head : table) {
            for (Entry<V> e = head; e != null; e = e.next)
                entries.add(e);
        }
        return entries;
    }

    /**
     * One key/value mapping; entries compare by identity.
     */
    public static class Entry<V> implements Serializable {
        private static final long serialVersionUID = 1L;

        private final int key;
        private V value;
        private Entry<V> next;

        Entry(int key, V value, Entry<V> next) {
            this.key = key;
            this.value = value;
            this.next = next;
        }

        public int getKey() {
            return key;
        }

        public V getValue() {
            return value;
        }
    }
}
