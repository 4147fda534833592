/*
 * Callback contract with an int progress notification and a completion notification.
 */
package org.peldevo.activity;

public interface IFlyWebActivity {
    void onNetLoading(int newProgress);
    void onNetLoadEnd();
}
