package com.quaviza.slide;

// TODO skeleton
public interface TextInputListener {
    void onPageRendered(int position, Object tag);

    void setSearchText(String text);

    void clearSelection();
}
