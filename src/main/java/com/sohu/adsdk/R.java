package com.sohu.adsdk;

public final class R {
}
