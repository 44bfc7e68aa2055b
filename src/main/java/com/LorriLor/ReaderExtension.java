/*
 * Extends DocumentCallback and declares no members of its own.
 */
package com.LorriLor;

import com.quaviza.view.base.DocumentCallback;

public interface ReaderExtension extends DocumentCallback {
}
