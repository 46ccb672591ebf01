package com.norvitra.rmk.employee.shared;

public final class R {
    private R() {}
}
