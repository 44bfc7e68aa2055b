package org.apache.poi.b.a.a;

// TODO skeleton
public final class b {
    public int a;
    public int b;
}
