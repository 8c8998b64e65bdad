// Stand-in: declares the framework's parcelable for Debian's aidl.
package android.view;

parcelable WindowManager.LayoutParams;
