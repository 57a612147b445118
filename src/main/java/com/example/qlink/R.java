package com.example.qlink;

public final class R {
    private R() {
    }
}
