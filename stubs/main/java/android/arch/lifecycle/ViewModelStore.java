// Stand-in for android.arch.lifecycle (not served): the members the support fragments call.
package android.arch.lifecycle;

public class ViewModelStore {

    /**
     * Holds no view models here; the library's clear() calls each one's onCleared.
     */
    public void clear() {
    }
}
