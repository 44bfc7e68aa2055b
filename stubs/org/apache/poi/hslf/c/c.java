package org.apache.poi.hslf.c;

import com.quaviza.common.ResultCode;
import com.quaviza.engine.DisplayConfig;

import java.io.File;

// TODO skeleton
public final class c {
    public c(DisplayConfig config) {
    }

    public ResultCode a(File file) {
        return ResultCode.FAILED;
    }

    public boolean a(String password) {
        return false;
    }

    public void a() {
    }

    public org.apache.poi.hslf.model.s[] d() {
        return new org.apache.poi.hslf.model.s[0];
    }

    public org.apache.poi.b.a.a.b h() {
        return new org.apache.poi.b.a.a.b();
    }

    public void b() {
    }

    public void c() {
    }
}
