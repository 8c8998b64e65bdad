// Stand-in for android.arch.lifecycle (not served): the type the support fragments implement.
package android.arch.lifecycle;

public interface ViewModelStoreOwner {
    ViewModelStore getViewModelStore();
}
