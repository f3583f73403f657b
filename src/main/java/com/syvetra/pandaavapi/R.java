package com.syvetra.pandaavapi;

public final class R {}
