package com.quaviza.slide;

/**
 * What PageDocument and the host's search reach in the view: a page image is ready, search text
 * to highlight, and clearing the highlight.
 */
public interface TextInputListener {
    /**
     * Called once a page image is ready; position names the page.
     */
    void onPageRendered(int position, Object tag);

    void setSearchText(String text);

    void clearSelection();
}
