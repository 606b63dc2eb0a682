/*
 * Immutable generic pair; its two values, which may be null, are fixed at construction and read
 * through getFirst and getSecond.
 */
package com.norsalor.bridgegate.data;

/**
 * Two values handed back together.
 */
public class Tuple2<A, B> {
    private final A first;
    private final B second;

    public Tuple2(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }
}
