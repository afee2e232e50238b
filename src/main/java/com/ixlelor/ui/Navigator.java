/*
 * Interface for opening a store by package name or navigating elsewhere.
 */
package com.ixlelor.ui;

public interface Navigator {
    void openStore(String packageName);

    void showMoreGames();

    void navigateTo(String target);
}
