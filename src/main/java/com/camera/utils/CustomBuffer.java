package com.camera.utils;

import java.util.LinkedList;

/**
 * A first-in first-out queue of chunks that one thread fills and another empties.
 */
public class CustomBuffer {
    private final LinkedList<CustomBufferData> list = new LinkedList<CustomBufferData>();

    public synchronized void addData(CustomBufferData data) {
        list.add(data);
    }

    /**
     * The oldest chunk, or null when there is none.
     */
    public synchronized CustomBufferData RemoveData() {
        return list.poll();
    }

    public synchronized void ClearAll() {
        list.clear();
    }
}
