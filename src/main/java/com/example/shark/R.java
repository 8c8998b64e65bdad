package com.example.shark;

public final class R {

    public static final class xml {
        public static final int shark_network = 2131755009;
    }
}
