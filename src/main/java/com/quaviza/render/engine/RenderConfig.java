package com.quaviza.render.engine;

// TODO skeleton
public final class RenderConfig {
}
